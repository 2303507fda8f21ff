/*
 * Sets up the calling side of a video conversation. onViewCreated reads the token and subscriber
 * name from the arguments and passes the view to afterArguments. It then shows the in-call buttons
 * and a calling label for the unanswered state. Next it either warns that H.264 is unsupported or
 * connects the session with the token and calls togglePublisherAudio. enableConversationLayout and
 * disableConversationLayout, overriding the base class, later swap the unanswered panel for
 * conversation details or show the stopped panel, posting those view changes to the UI thread.
 */
package com.caldatro.android.videoconversation

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.caldatro.android.videoconversation.openTok.VideoConversationListener

class InitiatingVideoConversationFragment : AbstractVideoConversationFragment() {

    companion object {
        const val ARG_TOKEN = "ARG_TOKEN"
        const val ARG_SUBSCRIBER_NAME = "ARG_SUBSCRIBER_NAME"

        /**
         * The listener is set on the instance, not in the arguments bundle, so a fragment
         * recreated by the system gets its token and name back but not this listener, which the
         * activity then sets again.
         */
        fun newInstance(
            token: String,
            subscriberName: String = "Unknown",
            listener: VideoConversationListener
        ): InitiatingVideoConversationFragment {
            val fragment = InitiatingVideoConversationFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_TOKEN, token)
                putString(ARG_SUBSCRIBER_NAME, subscriberName)
            }
            fragment.setListener(listener)
            return fragment
        }
    }

    /**
     * These accessors hand the base class its containers and return null when binding is null.
     */
    override fun getSubscriberView(): FrameLayout? = binding?.flSubscriber

    override fun getPublisherView(): FrameLayout? = binding?.flPublisher

    override fun getButtonAreaView(): View? = binding?.icConversationButtons?.root

    override fun getCameraView(): FrameLayout? = binding?.flCameraPreview

    override fun getUiHandlerView(): View? = binding?.vwUiHandler

    private fun getUnansweredTitle(): TextView? = binding?.icUnansweredConversationInformation?.tvUnansweredTitle

    private fun getUnansweredSubtitle(): TextView? = binding?.icUnansweredConversationInformation?.tvUnansweredSubtitle

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws if no arguments bundle was set, so the fragment must be built
        // through newInstance or have its arguments restored.
        requireArguments().let {
            token = it.getString(ARG_TOKEN)
            // Falls back to "Unknown", the same default newInstance uses.
            subscriberName = it.getString(ARG_SUBSCRIBER_NAME) ?: "Unknown"
        }

        // Called only after token and subscriberName are assigned, so whatever it does with them
        // sees the values from the arguments.
        afterArguments(view)

        // The caller never answers, so the accept/decline panel is hidden and only the in-call
        // buttons show.
        binding?.icIncomingConversationButtons?.root?.visibility = View.GONE
        binding?.icConversationButtons?.root?.visibility = View.VISIBLE

        // Set user name and calling message as an unanswered conversation
        getUnansweredTitle()?.text = subscriberName
        getUnansweredSubtitle()?.text = view.context.getString(R.string.unanswered_calling_subtitle)

        // Without H.264 support the session is not connected here, and the dialog's button only
        // disconnects it.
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
            // The listener is notified right after the dialog is shown, without waiting for it to
            // be dismissed.
            conversationListener?.onH264SupportError()
        } else {
            // A null token skips the connect call silently.
            token?.let { getSession()?.connect(it) }
            togglePublisherAudio()
        }
    }

    override fun enableConversationLayout() {
        super.enableConversationLayout()
        // Posted to the UI thread because the callback may not run on the main thread; if activity
        // is null the panels stay unchanged.
        activity?.runOnUiThread {
            binding?.apply {
                icUnansweredConversationInformation.root.visibility = View.GONE
                icConversationInformation.root.visibility = View.VISIBLE
            }
        }
    }

    override fun disableConversationLayout(reason: String) {
        super.disableConversationLayout(reason)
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
