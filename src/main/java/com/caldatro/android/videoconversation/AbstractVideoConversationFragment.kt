/*
 * Base fragment for a video call screen that inflates its view binding, wires the call buttons to
 * the Session held by the hosting AbstractVideoConversationActivity, and implements ViewListener.
 * Session events then add or remove GLSurfaceView stream views and toggle network and microphone
 * indicators. Subclasses supply the container views through the abstract getters. onViewCreated
 * must run before afterArguments, because afterArguments hands mConversationManager to the session
 * and creates mPublisher, which the camera button and togglePublisherAudio need. Every
 * ViewListener callback that touches views posts its work through runOnUiThread, so it can be
 * invoked from any thread.
 */
package com.caldatro.android.videoconversation

import android.content.Intent
import android.content.res.Configuration
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caldatro.android.videoconversation.databinding.FragmentVideoConversationBinding
import com.caldatro.android.videoconversation.openTok.Publisher
import com.caldatro.android.videoconversation.openTok.Session
import com.caldatro.android.videoconversation.openTok.VideoConversationListener
import com.caldatro.android.videoconversation.openTok.ViewListener
import com.caldatro.android.videoconversation.ui.animateYTranslation
import com.caldatro.android.videoconversation.ui.duration
import com.caldatro.core.setSafeOnClickListener
import kotlin.math.roundToInt

abstract class AbstractVideoConversationFragment : Fragment(), ViewListener {

    protected var conversationListener: VideoConversationListener? = null
    /**
     * Assigned in onViewCreated, so calling afterArguments earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var mConversationManager: ConversationManager
    protected abstract fun getSubscriberView(): FrameLayout?
    protected abstract fun getPublisherView(): FrameLayout?
    protected abstract fun getCameraView(): FrameLayout?
    protected abstract fun getButtonAreaView(): View?
    protected abstract fun getUiHandlerView(): View?

    protected var token: String? = null
    protected var subscriberName: String? = null
    /**
     * True while the button area is slid out of view; hideUiHandler flips it at the end of every
     * tap.
     */
    private var hiddenUI: Boolean = false
    /**
     * Only assigned by afterArguments when a session exists; reading it otherwise throws.
     */
    lateinit var mPublisher: Publisher
    /**
     * Nulled in onDestroyView, so every later access uses safe calls and quietly does nothing once
     * the view is gone.
     */
    var binding: FragmentVideoConversationBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentVideoConversationBinding.inflate(inflater, container, false)
        // The binding was assigned on the previous line, so the non-null assertion cannot fail
        // here.
        return binding?.root!!
    }

    fun setListener(listener: VideoConversationListener) {
        this.conversationListener = listener
    }

    fun getSession(): Session? {
        // Null when the fragment is detached or hosted by another activity type, which turns every
        // session call in this class into a no-op.
        return (activity as? AbstractVideoConversationActivity)?.session
    }

    /**
     * Does nothing without a session. The publisher is created before the session receives it,
     * together with this listener and the conversation manager.
     */
    fun afterArguments(view: View) {
        getSession()?.let { session ->
            // initialize Publisher and set this object to listen to Publisher events
            mPublisher = Publisher(requireActivity(), session, this)

            session.setPublisher(mPublisher)
            session.setViewListener(this)
            session.setConversationManager(mConversationManager)
            binding?.apply {
                // The session is disconnected before the listener is told to stop.
                icConversationButtons.btStop.setSafeOnClickListener {
                    // Disconnect from session
                    disconnectFromSession()

                    conversationListener?.stopVideoConversation()
                }
                icConversationButtons.btMicrophone.setSafeOnClickListener {
                    // Toggle microphone button UI
                    togglePublisherAudio()

                    conversationListener?.togglePublisherAudio()
                }
                icConversationButtons.btCamera.setSafeOnClickListener {
                    mPublisher.cycleCamera()
                    conversationListener?.cycleCamera()
                }
                // Only hides the banner; the publisher network icon keeps its own visibility.
                icConversationInformation.btClose.setSafeOnClickListener {
                    binding?.icConversationInformation?.clBadNetworkQualityBanner?.visibility = View.GONE
                }
            }
            // The root view is passed so the lambda can measure its height when computing the
            // slide distance.
            getUiHandlerView()?.setSafeOnClickListener(hideUiHandler(view))
            conversationListener?.trackVideoConversationScreen()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mConversationManager = ConversationManager(view.context)
    }

    /**
     * Returns a click lambda. Padding = publisher height + space below the publisher + 200, e.g.
     * 300 + (2000 − 1800) + 200 = 700 px. The button area moves down by its own height when hiding
     * and back to 0 when showing. The current hiddenUI value is read before it is flipped.
     */
    private fun hideUiHandler(v: View) = { _: View ->
        getButtonAreaView()?.animate()?.setDuration(duration)?.translationY(
            if (!hiddenUI) {
                getButtonAreaView()?.height?.toFloat() ?: 0f
            } else {
                0f
            }
        )
        val padding = (getPublisherView()?.height ?: 0) + (v.height - (getPublisherView()?.bottom ?: 0)) + 200
        getPublisherView()?.let {
            getPublisherView()?.animateYTranslation(
                padding, hiddenUI
            )
        }
        binding?.ivPublisherMicrophoneIcon?.let {
            binding?.ivPublisherMicrophoneIcon?.animateYTranslation(
                padding, hiddenUI
            )
        }
        binding?.ivPublisherNetworkIcon?.let {
            binding?.ivPublisherNetworkIcon?.animateYTranslation(
                padding, hiddenUI
            )
        }
        hiddenUI = hiddenUI.not()
    }

    /**
     * isDeclined is set before disconnect so the session carries the flag while it disconnects;
     * subclasses may override.
     */
    open fun disconnectFromSession() {
        getSession()?.isDeclined = true
        getSession()?.disconnect()
    }

    // Resizes the publisher view to match the new orientation
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Width and height swap between the two dimensions. Orientations other than landscape and
        // portrait leave the size unchanged. Reassigning layoutParams is what triggers the
        // relayout.
        getPublisherView()?.let { publisherView ->
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                publisherView.layoutParams?.let { params ->
                    params.width = resources.getDimension(R.dimen.dimen_112dp).roundToInt()
                    params.height = resources.getDimension(R.dimen.dimen_80dp).roundToInt()
                    publisherView.layoutParams = params
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                publisherView.layoutParams?.let { params ->
                    params.width = resources.getDimension(R.dimen.dimen_80dp).roundToInt()
                    params.height = resources.getDimension(R.dimen.dimen_112dp).roundToInt()
                    publisherView.layoutParams = params
                }
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onPause() {
        super.onPause()
        // Forwarded to the session after the fragment's own lifecycle step.
        getSession()?.onPause()
    }

    override fun onResume() {
        super.onResume()
        getSession()?.onResume()
    }

    override fun startSessionTimer() {
        binding?.icConversationInformation?.cmSessionTime?.apply {
            // Resetting base makes the chronometer count from zero on every start;
            // stopSessionTimer only freezes the display.
            base = SystemClock.elapsedRealtime()
            start()
        }
    }

    override fun stopSessionTimer() {
        binding?.icConversationInformation?.cmSessionTime?.apply {
            stop()
        }
    }

    override fun setPublisherCameraPreview(view: View) {
        activity?.runOnUiThread {
            // Throws ClassCastException if the preview is not a GLSurfaceView.
            getCameraView()?.addView(view as GLSurfaceView)
        }
    }

    override fun removePublisherCameraPreview() {
        activity?.runOnUiThread {
            getCameraView()?.removeAllViews()
        }
    }

    override fun setPublisherStreamView(view: View) {
        activity?.runOnUiThread {
            // A View can have only one parent. Adding it while still attached elsewhere would
            // throw IllegalStateException, hence the detach below.
            val streamView = view as GLSurfaceView
            // Check that View doesn't already have parent
            if (streamView.parent != null) {
                (streamView.parent as? ViewGroup)?.removeView(streamView)
            }
            // Add the view to mPublisher container
            getPublisherView()?.addView(streamView)
        }
    }

    override fun removePublisherStreamView(view: View) {
        activity?.runOnUiThread {
            getPublisherView()?.removeView(view)
        }
    }

    /**
     * Shows both the banner and the icon. removePublisherBadNetworkIcon hides only the icon, so
     * the banner stays until closed or cleared by removeSubscriberBadNetworkIcon.
     */
    override fun setPublisherBadNetworkIcon() {
        activity?.runOnUiThread {
            binding?.apply {
                icConversationInformation.clBadNetworkQualityBanner.visibility = View.VISIBLE
                ivPublisherNetworkIcon.visibility = View.VISIBLE
            }
        }
    }

    override fun removePublisherBadNetworkIcon() {
        activity?.runOnUiThread {
            binding?.ivPublisherNetworkIcon?.visibility = View.GONE
        }
    }

    override fun setSubscriberStreamView(view: View) {
        activity?.runOnUiThread {
            val streamView = view as GLSurfaceView
            // Keeps the subscriber surface in the default layer rather than above other surfaces.
            streamView.setZOrderOnTop(false)
            streamView.setZOrderMediaOverlay(false)

            // Add the view to the subscriber container
            getSubscriberView()?.addView(streamView)
        }
    }

    override fun removeSubscriberStreamView(view: View) {
        activity?.runOnUiThread {
            getSubscriberView()?.removeView(view)
        }
    }

    override fun setSubscriberBadNetworkIcon() {
        activity?.runOnUiThread {
            binding?.icConversationInformation?.ivSubscriberBadNetworkIcon?.visibility = View.VISIBLE
        }
    }

    override fun removeSubscriberBadNetworkIcon() {
        activity?.runOnUiThread {
            binding?.icConversationInformation?.apply {
                clBadNetworkQualityBanner.visibility = View.GONE
                ivSubscriberBadNetworkIcon.visibility = View.GONE
            }
        }
    }

    /**
     * The camera preview is hidden once the two stream containers are shown.
     */
    override fun enableConversationLayout() {
        activity?.runOnUiThread {
            getCameraView()?.visibility = View.GONE
            getPublisherView()?.visibility = View.VISIBLE
            getSubscriberView()?.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the indicators and disables the close, camera and microphone buttons. The stop button
     * stays enabled.
     */
    override fun disableConversationLayout(reason: String) {
        activity?.runOnUiThread {
            binding?.apply {
                icConversationInformation.ivSubscriberBadNetworkIcon.visibility = View.GONE
                ivPublisherMicrophoneIcon.visibility = View.GONE
                ivPublisherNetworkIcon.visibility = View.GONE
                icUnansweredConversationInformation.root.visibility = View.GONE
                icConversationInformation.btClose.isEnabled = false
                icConversationButtons.btCamera.isEnabled = false
                icConversationButtons.btMicrophone.isEnabled = false
            }
        }
    }

    override fun finishActivity() {
        activity?.runOnUiThread {
            // Runs 5000 ms later. isAdded guards requireActivity, which throws when detached.
            // Finishing and onCallEnded run either way, and finishing becomes a no-op if the
            // activity is already gone.
            Handler(Looper.getMainLooper()).postDelayed({
                if (isAdded) {
                    // Other components registered with LocalBroadcastManager for FINISH_EVENT_ACTION
                    // are told to close.
                    val finishEvent = Intent(FINISH_EVENT_ACTION)

                    LocalBroadcastManager.getInstance(requireActivity())
                        .sendBroadcast(finishEvent)
                }
                activity?.finishAndRemoveTask()
                conversationListener?.onCallEnded()
            }, 5000L)
        }
    }

    /**
     * Inverts the publisher's current audio state. For example, if audio is on, it becomes off,
     * the off drawable and text are set, and the small microphone icon becomes VISIBLE.
     */
    protected fun togglePublisherAudio() {
        val publishAudio = mPublisher.getPublishAudio().not()
        mPublisher.setPublishAudio(publishAudio)
        val microphoneImgId =
            if (publishAudio) R.drawable.button_microphone_on else R.drawable.button_microphone_off
        val microphoneTextId =
            if (publishAudio) R.string.conversation_microphone_on else R.string.conversation_microphone_off
        val microphoneVisibility = if (publishAudio) View.GONE else View.VISIBLE

        binding?.icConversationButtons?.btMicrophone?.background =
            ResourcesCompat.getDrawable(
                resources, microphoneImgId, null
            )
        binding?.icConversationButtons?.tvMicrophoneStateLabel?.text =
            resources.getString(microphoneTextId)
        // The icon only changes once the conversation has started; a null or false flag skips it.
        if (getSession()?.isConversationStarted != null && getSession()?.isConversationStarted!!) {
            binding?.ivPublisherMicrophoneIcon?.visibility = microphoneVisibility
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so no view references outlive the view.
        binding = null
    }
}
