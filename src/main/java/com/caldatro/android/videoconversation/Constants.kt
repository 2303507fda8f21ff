package com.caldatro.android.videoconversation

/**
 * Local broadcast action that closes the call and lock screens: sent when a call ends or is
 * declined after a permission denial.
 */
const val FINISH_EVENT_ACTION: String = "finish-event"
