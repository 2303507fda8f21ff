/*
 * Drives the video call screen end to end under Robolectric. NavigationModule starts a call and
 * yields a launch intent; opening that intent gives the caller's activity, and opening a copy with
 * EXTRA_IS_CLIENT gives the receiver's, both in the same process. Each test relies on device()
 * having installed H.264 codecs, a ringtone player and a locked keyguard first. Clicks go through
 * click, and the tests then check session flags, view visibility and dialog text.
 */
package com.caldatro.android

import android.Manifest.permission.CAMERA
import android.Manifest.permission.INTERNET
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.VIBRATE
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.caldatro.android.managers.VideoCallState
import com.caldatro.android.modules.NavigationModule
import com.caldatro.android.videoconversation.AbstractVideoConversationActivity.Companion.EXTRA_IS_CLIENT
import com.caldatro.android.videoconversation.AbstractVideoConversationFragment
import com.caldatro.android.videoconversation.R
import com.opentok.android.PublisherKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoConversationTest {
    /**
     * Fetched anew on each access, so it always shadows the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The device's H.264 codecs and ringtone player, and a locked phone (the call shows over the lock screen). */
    @Before
    fun device() {
        deviceMedia()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    /**
     * The conversation id is "vc-" plus the session; null means no activity was started, which the
     * last check of the accepted-call test relies on.
     */
    private fun calling(session: String): Intent? {
        module<NavigationModule>().startCallingVideoConversation("vc-$session", session, "token", "key", "Ann")
        return shadowOf(app).nextStartedActivity
    }

    /**
     * setup runs the activity up to resumed, and idle drains work it posted so assertions see the
     * settled screen.
     */
    private fun open(intent: Intent) =
        Robolectric.buildActivity(VideoConversationActivity::class.java, intent).setup().get().also { looper.idle() }

    /** The other device's side of the same call. */
    private fun receiving(intent: Intent): VideoConversationActivity {
        // Granted up front so the receiver shows no permission request; the dialog test opens
        // without this to get one.
        shadowOf(app).grantPermissions(INTERNET, CAMERA, RECORD_AUDIO, VIBRATE)
        // Copies the intent so the caller's intent keeps no EXTRA_IS_CLIENT.
        return open(Intent(intent).putExtra(EXTRA_IS_CLIENT, true))
    }

    private val VideoConversationActivity.fragment
        get() = supportFragmentManager.findFragmentById(R.id.content) as AbstractVideoConversationFragment
    /**
     * The binding is non-null only while the fragment's view exists.
     */
    private val VideoConversationActivity.ui get() = fragment.binding!!

    private fun click(view: View) {
        // Moves the looper clock two seconds before clicking, so delayed tasks scheduled earlier
        // run first; idle afterwards settles the click's effects.
        looper.idleFor(Duration.ofSeconds(2))
        view.performClick()
        looper.idle()
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun acceptedCallSignalsNetworkQualityMutesAndStops() {
        val intent = calling("s-call")!!
        val caller = open(intent)
        // The caller must be connected and publishing before the receiver joins.
        assertTrue(caller.session!!.isConnected && caller.session!!.isPublished)
        val receiver = receiving(intent)
        assertFalse(receiver.session!!.isConversationStarted)
        // Accepting on the receiver starts the conversation on both sides.
        click(receiver.ui.icIncomingConversationButtons.btAccept)
        assertTrue(caller.session!!.isConversationStarted && receiver.session!!.isConversationStarted)
        assertEquals(View.GONE, caller.ui.icUnansweredConversationInformation.root.visibility)
        assertEquals(View.GONE, receiver.ui.icUnansweredConversationInformation.root.visibility)

        val publisher = caller.fragment.mPublisher
        val kit = publisher.getPublisherKit()
        fun video(time: Double, bytes: Long) {
            publisher.onVideoStats(kit, arrayOf(PublisherKit.PublisherVideoStats(bytes, time)))
            looper.idle()
        }
        // Two audio samples, 5000 time units apart.
        publisher.onAudioStats(kit, arrayOf(PublisherKit.PublisherAudioStats(0, 0, 1000.0)))
        publisher.onAudioStats(kit, arrayOf(PublisherKit.PublisherAudioStats(0, 100, 6000.0)))
        // Video from 1000 to 6000 carries 1000 bytes in 5000 units, which both sides show as a bad
        // network.
        video(1000.0, 0)
        video(6000.0, 1000)
        assertEquals(View.VISIBLE, caller.ui.ivPublisherNetworkIcon.visibility)
        assertEquals(View.VISIBLE, receiver.ui.icConversationInformation.ivSubscriberBadNetworkIcon.visibility)
        // The next 5000 units carry 700000 bytes (701000 minus 1000), which hides both icons
        // again.
        video(11000.0, 701000)
        assertEquals(View.GONE, caller.ui.ivPublisherNetworkIcon.visibility)
        assertEquals(View.GONE, receiver.ui.icConversationInformation.ivSubscriberBadNetworkIcon.visibility)

        // Each press toggles the microphone, so two presses return label and icon to their start.
        click(receiver.ui.icConversationButtons.btMicrophone)
        assertEquals(app.getString(R.string.conversation_microphone_off), receiver.ui.icConversationButtons.tvMicrophoneStateLabel.text)
        assertEquals(View.VISIBLE, receiver.ui.ivPublisherMicrophoneIcon.visibility)
        click(receiver.ui.icConversationButtons.btMicrophone)
        assertEquals(app.getString(R.string.conversation_microphone_on), receiver.ui.icConversationButtons.tvMicrophoneStateLabel.text)
        assertEquals(View.GONE, receiver.ui.ivPublisherMicrophoneIcon.visibility)

        click(caller.ui.icConversationButtons.btStop)
        // Six seconds lets delayed ending work finish on both sides.
        looper.idleFor(Duration.ofSeconds(6))
        assertTrue(caller.isFinishing && receiver.isFinishing)
        assertTrue(receiver.session!!.isDisconnected)
        // After the call ends, starting the same session again opens no activity.
        assertNull(calling("s-call"))
    }

    @Test
    fun recreatedCallScreenKeepsOneCallFragment() {
        // recreate destroys and rebuilds the activity; the fragment manager restores the old
        // fragment, so the activity must not add a second one.
        val controller = Robolectric.buildActivity(VideoConversationActivity::class.java, calling("s-recreate")).setup().recreate()
        looper.idle()
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is AbstractVideoConversationFragment })
    }

    @Test
    fun declineEndsTheCallOnBothSides() {
        val intent = calling("s-decline")!!
        val caller = open(intent)
        val receiver = receiving(intent)
        click(receiver.ui.icIncomingConversationButtons.btDecline)
        // As after stopping, six seconds lets both sides finish.
        looper.idleFor(Duration.ofSeconds(6))
        assertTrue(receiver.session!!.isDeclined && receiver.session!!.isDisconnected)
        assertTrue(caller.isFinishing && receiver.isFinishing)
        // The manager now reports false for this conversation id in CALL_SCREEN.
        assertFalse(AppComponent.instance.videoCallManager.openConversationId("vc-s-decline", VideoCallState.CALL_SCREEN))
    }

    @Test
    fun missingH264AndDeniedCameraShowTheirDialogs() {
        // Removes the codecs device() added.
        ShadowMediaCodecList.reset() // a device without H.264
        val intent = calling("s-dialog")!!
        val caller = open(intent)
        assertEquals(app.getString(R.string.dialog_h264_codec_message), dialogMessage())
        // Without H.264 the caller shows the dialog and does not connect.
        assertFalse(caller.session!!.isConnected)
        // Opened without granting permissions, so the receiver requests them.
        val receiver = open(Intent(intent).putExtra(EXTRA_IS_CLIENT, true))
        val asked = shadowOf(receiver).lastRequestedPermission
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; with the third result denied, the
        // dialog names the microphone.
        receiver.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0, -1, 0))
        assertEquals(app.getString(R.string.dialog_message, app.getString(R.string.dialog_microphone_mediaType)), dialogMessage())
        // An empty result is taken as interrupted, and the dialog then names the camera.
        receiver.onRequestPermissionsResult(asked.requestCode, emptyArray(), intArrayOf()) // an interrupted request
        assertEquals(app.getString(R.string.dialog_message, app.getString(R.string.dialog_camera_mediaType)), dialogMessage())
    }
}
