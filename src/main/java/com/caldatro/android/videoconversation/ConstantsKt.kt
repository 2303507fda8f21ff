package com.caldatro.android.videoconversation

/**
 * Broadcast action sent when a video call is declined after a permission denial.
 */
const val FINISH_EVENT_ACTION: String = "finish-event"
