/*
 * Sets up the receiving side of a video conversation. onViewCreated reads the token and caller
 * name, labels the screen as incoming, and starts vibration and the ringtone. It then either shows
 * the H.264 warning or wires Accept and Decline. Both buttons connect the session with the token,
 * and Decline flags the session as declined first. enableConversationLayout later switches to the
 * in-call layout, publishes the local stream and stops the ringing, while
 * disableConversationLayout shows the stopped panel with its reason.
 */
package com.caldatro.android.videoconversation

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.caldatro.android.videoconversation.openTok.VideoConversationListener
import com.caldatro.core.setSafeOnClickListener

class ReceivingVideoConversationFragment : AbstractVideoConversationFragment() {

    companion object {
        const val ARG_TOKEN = "ARG_TOKEN"
        const val ARG_SUBSCRIBER_NAME = "ARG_SUBSCRIBER_NAME"

        /**
         * As with the initiating fragment, the listener is set on the instance rather than in the
         * bundle, so a recreated fragment keeps its token and name but needs the listener set
         * again.
         */
        fun newInstance(
            token: String,
            subscriberName: String = "Unknown",
            listener: VideoConversationListener
        ): ReceivingVideoConversationFragment {
            val fragment = ReceivingVideoConversationFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_TOKEN, token)
                putString(ARG_SUBSCRIBER_NAME, subscriberName)
            }
            fragment.setListener(listener)
            return fragment
        }
    }

    override fun getSubscriberView(): FrameLayout? = binding?.flSubscriber

    override fun getPublisherView(): FrameLayout? = binding?.flPublisher

    override fun getButtonAreaView(): View? = binding?.icConversationButtons?.root

    override fun getCameraView(): FrameLayout? = binding?.flCameraPreview

    override fun getUiHandlerView(): View? = binding?.vwUiHandler

    private fun getUnansweredTitle(): TextView? = binding?.icUnansweredConversationInformation?.tvUnansweredTitle

    private fun getUnansweredSubtitle(): TextView? = binding?.icUnansweredConversationInformation?.tvUnansweredSubtitle

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws when no arguments bundle exists, and a missing name becomes
        // "Unknown".
        requireArguments().let {
            token = it.getString(ARG_TOKEN)
            subscriberName = it.getString(ARG_SUBSCRIBER_NAME) ?: "Unknown"
        }

        afterArguments(view)

        getUnansweredTitle()?.text = subscriberName
        getUnansweredSubtitle()?.text = view.context.getString(R.string.unanswered_incoming_title)

        // Ringing starts before the H.264 check, so it runs in both branches.
        mConversationManager.startVibratingPhone()
        mConversationManager.startRingtone()

        // In this branch the accept and decline buttons get no click listeners.
        if (!mConversationManager.hasH264Support()) {
            AlertDialog.Builder(view.context).apply {
                setTitle(R.string.dialog_h264_codec_title)
                setMessage(R.string.dialog_h264_codec_message)
                setNeutralButton(R.string.dialog_neutral_button) { dialog, _ ->
                    dialog.dismiss()
                    getSession()?.disconnect()
                }
                create().also { alertDialog ->
                    alertDialog.show()
                }
            }
            conversationListener?.onH264SupportError()
        } else {
            // Declining still connects: isDeclined is set before connect so the flag is already in
            // place when the session connects.
            binding?.icIncomingConversationButtons?.btDecline?.setSafeOnClickListener {
                getSession()?.isDeclined = true
                token?.let { getSession()?.connect(it) }
                conversationListener?.declineVideoConversation()
            }

            // Accepting connects first and only then notifies the listener; a null token skips the
            // connect.
            binding?.icIncomingConversationButtons?.btAccept?.setSafeOnClickListener {
                token?.let { getSession()?.connect(it) }
                conversationListener?.acceptVideoConversation()
            }
        }

        // Runs in both branches, including when H.264 is unsupported.
        conversationListener?.trackVideoConversationReceivingScreen()
    }

    override fun enableConversationLayout() {
        super.enableConversationLayout()

        // View changes are posted to the UI thread; with no activity attached they are skipped,
        // but the steps below still run.
        activity?.runOnUiThread {
            binding?.apply {
                icIncomingConversationButtons.root.visibility = View.GONE
                icUnansweredConversationInformation.root.visibility = View.GONE
                icConversationButtons.root.visibility = View.VISIBLE
                icConversationInformation.root.visibility = View.VISIBLE
            }
        }

        // The local stream is published here rather than on accept, so it is sent only once this
        // callback runs. This call and the stops below run on the calling thread.
        getSession()?.publish(mPublisher.getPublisherKit())
        // Stops the vibration and ringtone started in onViewCreated.
        mConversationManager.stopVibratingPhone()
        mConversationManager.stopRingtone()
    }

    override fun disableConversationLayout(reason: String) {
        super.disableConversationLayout(reason)
        // Shows the stopped panel with the given reason text on the UI thread.
        activity?.runOnUiThread {
            binding?.apply {
                icConversationStopped?.apply {
                    root.visibility = View.VISIBLE
                    tvStopped.text = reason
                }
            }
        }
    }
}
