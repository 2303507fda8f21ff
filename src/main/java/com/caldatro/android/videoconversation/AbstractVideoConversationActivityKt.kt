package com.caldatro.android.videoconversation

/**
 * Same value as the literal request code used in AbstractVideoConversationActivity.
 */
private const val VIDEO_CONVERSATION_REQUEST_CODE = 789
