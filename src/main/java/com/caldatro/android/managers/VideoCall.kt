/*
 * Pairs a conversation id with the video call state it has reached.
 */
package com.caldatro.android.managers

data class VideoCall(val conversationId : String, val state: VideoCallState)
