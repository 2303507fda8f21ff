/*
 * Concrete video call screen on top of the abstract base class. It mostly reports user actions,
 * errors and screen views to analytics under two screen names: one for an active call and one for
 * an incoming call. It wakes the screen and lifts the keyguard when created, and undoes both when
 * destroyed. While the screen is resumed, the video call manager holds a close handler that calls
 * closeVideoConversation; pause removes it. Cancelling, ending or stopping a call closes the
 * conversation by id when an id is known.
 */
package com.caldatro.android

import android.os.Bundle
import com.caldatro.android.videoconversation.AbstractVideoConversationActivity

/**
 * Screen name for events tracked during an active call.
 */
internal const val VIDEO_CONVERSATION_SCREEN_NAME = "VideoConversationScreen"

/**
 * Screen name for events on the incoming-call screen.
 */
internal const val VIDEO_CONVERSATION_RECEIVING_SCREEN_NAME = "VideoConversationReceivingScreen"

class VideoConversationActivity : AbstractVideoConversationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        turnScreenOnAndKeyguardOff()
    }

    override fun onDestroy() {
        // Undoes the wake-up from onCreate before the base class tears down.
        turnScreenOffAndKeyguardOn()

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        AppComponent.instance.videoCallManager.setCloseVideoCallHandler { closeVideoConversation() }
    }

    override fun onPause() {
        // Removed before super.onPause, which mirrors the registration after super.onResume.
        AppComponent.instance.videoCallManager.removeCloseVideoCallHandler()
        super.onPause()
    }


    override fun onCall() {
        AppComponent.instance.matomoManager.trackEvent(VIDEO_CONVERSATION_SCREEN_NAME, "in-video-conversation")
    }

    override fun onCancelledCall() {
        // With a null id nothing is closed, but the cancel event is still tracked.
        videoConversationId?.let {
            AppComponent.instance.videoCallManager.closeConversation(conversationId = it)
        }
        AppComponent.instance
            .matomoManager
            .trackEvent(VIDEO_CONVERSATION_RECEIVING_SCREEN_NAME, "canceled-video-conversation")
    }

    override fun onCallEnded() {
        // Closes the conversation without tracking any event, unlike the cancel and stop paths.
        videoConversationId?.let {
            AppComponent.instance.videoCallManager.closeConversation(conversationId = it)
        }
    }

    override fun acceptVideoConversation() {
        AppComponent.instance
            .matomoManager
            .trackEvent(VIDEO_CONVERSATION_RECEIVING_SCREEN_NAME, "press-on-accept-video-conversation")
    }

    override fun declineVideoConversation() {
        AppComponent.instance
            .matomoManager
            .trackEvent(VIDEO_CONVERSATION_RECEIVING_SCREEN_NAME, "press-on-decline-video-conversation")

    }

    override fun cycleCamera() {
        AppComponent.instance.matomoManager.trackEvent(VIDEO_CONVERSATION_SCREEN_NAME, "press-on-cycle-camera")
    }

    override fun togglePublisherAudio() {
        AppComponent.instance
            .matomoManager
            .trackEvent(VIDEO_CONVERSATION_SCREEN_NAME, "press-on-toggle-audio")

    }

    override fun stopVideoConversation() {
        videoConversationId?.let {
            AppComponent.instance.videoCallManager.closeConversation(conversationId = it)
        }
        AppComponent.instance
            .matomoManager
            .trackEvent(VIDEO_CONVERSATION_SCREEN_NAME, "press-on-stop-video-conversation")
    }

    /**
     * The error text becomes part of the event action, so each distinct message is recorded as a
     * separate action.
     */
    override fun onError(error: String) {
        AppComponent.instance
            .matomoManager
            .trackEvent(VIDEO_CONVERSATION_SCREEN_NAME, "error: $error")
    }

    override fun onReceivingError(error: String) {
        AppComponent.instance
            .matomoManager
            .trackEvent(VIDEO_CONVERSATION_RECEIVING_SCREEN_NAME, "receiving error: $error")
    }

    override fun trackVideoConversationReceivingScreen() {
        AppComponent.instance.matomoManager.trackScreen(VIDEO_CONVERSATION_RECEIVING_SCREEN_NAME)
    }

    override fun trackVideoConversationScreen() {
        AppComponent.instance.matomoManager.trackScreen(VIDEO_CONVERSATION_SCREEN_NAME)
    }

    override fun onH264SupportError() {
        AppComponent.instance
            .matomoManager
            .trackEvent(VIDEO_CONVERSATION_RECEIVING_SCREEN_NAME, "h264-support-error")
    }
}
