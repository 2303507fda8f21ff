/*
 * Callbacks to the host of the conversation. In these files, Session calls onCall, onCallEnded,
 * onCancelledCall and onReceivingError.
 */
package com.caldatro.android.videoconversation.openTok

interface VideoConversationListener {
    fun cycleCamera()
    fun togglePublisherAudio()
    fun trackVideoConversationScreen()
    fun trackVideoConversationReceivingScreen()
    fun onCall()
    fun onError(error: String)
    fun onCallEnded()
    fun onCancelledCall()
    fun stopVideoConversation()
    fun acceptVideoConversation()
    fun declineVideoConversation()
    fun onH264SupportError()
    fun onReceivingError(error: String)
}
