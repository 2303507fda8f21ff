/*
 * Runs one OpenTok session for a video conversation in one of two roles chosen by isClient. It
 * registers itself as session, connection and signal listener. The publisher is lateinit, so
 * setPublisher must run before any callback that reads it. The client starts the conversation as
 * soon as it connects. The other side publishes on connect and starts the conversation when a
 * connection is created. The public flags record progress and are read by Publisher to decide
 * whether to republish. Teardown goes through disconnect. Network quality is exchanged as typed
 * signals that switch the bad-network icons on each side.
 */
package com.caldatro.android.videoconversation.openTok

import android.content.Context
import com.caldatro.android.videoconversation.ConversationManager
import com.caldatro.android.videoconversation.R
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.PublisherKit
import com.opentok.android.Stream
import com.opentok.android.SubscriberKit
import com.opentok.android.Session as OpenTokSession
import com.opentok.android.Session.Builder as SessionBuilder

class Session(
    private val context: Context,
    apiKey: String,
    sessionId: String,
    private val isClient: Boolean,
    private val conversationListener: VideoConversationListener
) : OpenTokSession.ConnectionListener,
    OpenTokSession.SessionListener,
    OpenTokSession.SignalListener {

    private val openTokSession: OpenTokSession =
        SessionBuilder(context, apiKey, sessionId).build()
    /**
     * Read by startConversation, unPublish and onConnected; accessing it before setPublisher
     * throws.
     */
    private lateinit var publisher: Publisher
    /**
     * Stays null until a stream arrives after the conversation has started, and is replaced by
     * each later stream.
     */
    private var subscriber: Subscriber? = null
    private var viewListener: ViewListener? = null

    private var conversationManager: ConversationManager? = null
    var isConnected = false
    var isConversationStarted = false
    /**
     * Not assigned in this class. Callers set it, and onConnected, onError and Publisher check it.
     */
    var isDeclined = false
    var isDisconnected = false
    var isPublished = false

    companion object {
        /**
         * Both the sender in sendSignal and the receiver in onSignalReceived compare against these
         * strings, so both ends must use the same values.
         */
        const val NETWORK_QUALITY_ACCEPTABLE_SIGNAL_TYPE = "networkQualityAcceptable"
        const val NETWORK_QUALITY_UNACCEPTABLE_SIGNAL_TYPE = "networkQualityUnacceptable"
    }

    init {
        openTokSession.setSessionListener(this)
        openTokSession.setConnectionListener(this)
        openTokSession.setSignalListener(this)
    }

    fun setViewListener(listener: ViewListener) {
        viewListener = listener
    }

    fun setPublisher(publisher: Publisher) {
        this.publisher = publisher
    }

    fun setConversationManager(conversationManager: ConversationManager) {
        this.conversationManager = conversationManager
    }

    /**
     * The view steps are skipped without a view listener, but the flag is still set and onCall is
     * still sent.
     */
    private fun startConversation() {
        viewListener?.run {
            removePublisherCameraPreview()
            setPublisherStreamView(publisher.getView())
            enableConversationLayout()
            startSessionTimer()
        }
        isConversationStarted = true
        conversationListener.onCall()
    }

    fun connect(token: String) {
        openTokSession.connect(token)
    }

    fun publish(publisherKit: PublisherKit) {
        openTokSession.publish(publisherKit)
        // Recorded so that unPublish only undoes a publish that actually happened.
        isPublished = true
    }

    private fun unPublish() {
        if (isPublished) {
            viewListener?.removePublisherStreamView(publisher.getView())
            openTokSession.unpublish(publisher.getPublisherKit())
            isPublished = false
        }
    }

    fun subscribe(subscriberKit: SubscriberKit) {
        openTokSession.subscribe(subscriberKit)
    }

    /**
     * Does nothing when no subscriber has been created.
     */
    fun unsubscribe() {
        subscriber?.run {
            viewListener?.removeSubscriberStreamView(getView())
            openTokSession.unsubscribe(getSubscriberKit())
        }
    }

    /**
     * Only the signal type is sent, with no data. The local publisher icon is updated to match,
     * and peers update their subscriber icon in onSignalReceived.
     */
    fun sendSignal(isNetworkQualityAcceptable: Boolean) {
        if (isNetworkQualityAcceptable) {
            openTokSession.sendSignal(NETWORK_QUALITY_ACCEPTABLE_SIGNAL_TYPE, null)
            viewListener?.removePublisherBadNetworkIcon()
        } else {
            openTokSession.sendSignal(NETWORK_QUALITY_UNACCEPTABLE_SIGNAL_TYPE, null)
            viewListener?.setPublisherBadNetworkIcon()
        }
    }

    /**
     * On the client, ringing stops in every case. If the session never connected, it only shows
     * the stopped status and finishes. Otherwise isDisconnected is set before unpublishing, so
     * Publisher callbacks that arrive afterwards do not republish, and the guard makes the
     * teardown run once.
     */
    fun disconnect() {
        if (isClient) {
            conversationManager?.stopRingtone()
            conversationManager?.stopVibratingPhone()
        }
        if (!isConnected) {
            viewListener?.run {
                disableConversationLayout(context.getString(R.string.conversation_stopped))
                finishActivity()
            }
        } else {
            if (!isDisconnected) {
                isDisconnected = true
                unPublish()
                unsubscribe()
                viewListener?.stopSessionTimer()
                openTokSession.disconnect()
                viewListener?.finishActivity()
            }
        }
    }

    fun onPause() {
        openTokSession.onPause()
    }

    fun onResume() {
        openTokSession.onResume()
    }

    /**
     * isConnected is set before the declined check so that disconnect takes the connected teardown
     * path. For example, if the call is declined before connecting, nothing is published and the
     * session is disconnected right away.
     */
    override fun onConnected(session: OpenTokSession?) {
        if (isClient) {
            startConversation()
        } else {
            if (!isDeclined) {
                publish(publisher.getPublisherKit())
            }
        }
        isConnected = true
        if (isDeclined) {
            disconnect()
        }
    }

    /**
     * When this side started the disconnect, isDisconnected is already true, so disconnect only
     * repeats the client's ringing stop.
     */
    override fun onDisconnected(session: OpenTokSession?) {
        disconnect()
        if (isConversationStarted) {
            viewListener?.run {
                disableConversationLayout(context.getString(R.string.conversation_stopped))
            }
        }
    }

    /**
     * Streams that arrive before the conversation starts are ignored. Any earlier subscriber's
     * view and subscription are removed before a new one is created.
     */
    override fun onStreamReceived(session: OpenTokSession?, stream: Stream?) {
        if (isConversationStarted) {
            unsubscribe()
            if (session != null && stream != null) {
                viewListener?.run {
                    // Inside run, this is the ViewListener and this@Session is the session. The
                    // Subscriber subscribes itself when it is constructed.
                    subscriber = Subscriber(context, stream, this@Session, this)
                }
            }
        }
    }

    override fun onStreamDropped(session: OpenTokSession?, stream: Stream?) {
    }

    /**
     * Only a client still ringing, neither started nor declined, reports the error. Other errors
     * are ignored.
     */
    override fun onError(session: OpenTokSession?, error: OpentokError?) {
        if (isClient) {
            if (!isConversationStarted && !isDeclined) {
                conversationManager?.stopVibratingPhone()
                conversationManager?.stopRingtone()
                conversationListener.onReceivingError(
                    error?.message ?: "Unknown exception"
                )
            }
        }
    }

    override fun onConnectionCreated(session: OpenTokSession?, connection: Connection?) {
        if (!isClient) {
            startConversation()
        }
    }

    /**
     * Tears down, then reports a started conversation as ended and an unstarted one as cancelled.
     */
    override fun onConnectionDestroyed(session: OpenTokSession?, connection: Connection?) {
        disconnect()
        if (isConversationStarted) {
            viewListener?.run {
                disableConversationLayout(context.getString(R.string.conversation_stopped))
            }
            conversationListener.onCallEnded()
        } else {
            conversationListener.onCancelledCall()
        }
    }

    override fun onSignalReceived(
        session: OpenTokSession?,
        type: String?,
        data: String?,
        connection: Connection?
    ) {
        if (type != null && connection != null && session != null) {
            // Signals sent by this connection itself are ignored
            if (connection.connectionId != session.connection.connectionId) {
                // Signal types other than these two are ignored.
                if (type.equals(NETWORK_QUALITY_UNACCEPTABLE_SIGNAL_TYPE)) {
                    viewListener?.setSubscriberBadNetworkIcon()
                } else if (type.equals(NETWORK_QUALITY_ACCEPTABLE_SIGNAL_TYPE)) {
                    viewListener?.removeSubscriberBadNetworkIcon()
                }
            }
        }
    }
}
