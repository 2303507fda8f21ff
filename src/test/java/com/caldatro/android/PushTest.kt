/*
 * Feeds FCM messages and tokens straight into a NotificationService built by Robolectric, then
 * reads the resulting notifications by id, started services and activities. Notification ids are
 * the hashCode of the thread or video conversation id, as shown() looks them up. Whether a screen
 * is open, paused or stopped changes the outcome. Tests therefore pause or stop the started
 * activity and advance the looper before pushing again. Headless task configs are read by
 * reflection.
 */
package com.caldatro.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.caldatro.android.ScreenSupport.options
import com.caldatro.android.notifications.NotificationService
import com.caldatro.android.services.BackgroundFetchService
import com.caldatro.android.services.ThreadFetchService
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own service.
     */
    private val service = Robolectric.buildService(NotificationService::class.java).create().get()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** The process counts as left once a paused screen has stayed so for a moment. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Builds a data-only RemoteMessage from the pairs and hands it to the service as FCM would.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("x").apply { data.forEach { addData(it.first, it.second) } }.build())

    private fun message(thread: String, sender: String) = push("action_type" to "CREATE_MESSAGE", "thread_id" to thread, "sender_name" to sender)

    private fun shown(id: String): Notification? = notifications.getNotification(id.hashCode())

    /**
     * The notification's inbox style holds exactly one text line; single() fails otherwise.
     */
    private fun Notification.line() = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.single().toString()

    @Test
    fun messagesNotifyPerThreadWithSendersAndCountsUnlessThreadIsOpen() {
        message("t1", "Ann Lee")
        // One message gives the singular title and "From Ann Lee " with a trailing space and no
        // count.
        assertEquals("New message", shown("t1")!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("From Ann Lee ", shown("t1")!!.line())
        message("t1", "Ann Lee")
        assertEquals("New messages", shown("t1")!!.extras.getString(Notification.EXTRA_TITLE))
        // A second message from the same sender switches to the plural title and appends the
        // count: "From Ann Lee (2)".
        assertEquals("From Ann Lee (2)", shown("t1")!!.line())
        message("t1", "Bob Stone")
        // With two senders only first names are used, in either order, with the running count (3).
        assertTrue(shown("t1")!!.line() in setOf("From Ann and Bob (3)", "From Bob and Ann (3)"))
        message("t1", "Cy Dee")
        // A third sender collapses to one first name and "2 others", count (4).
        assertTrue(shown("t1")!!.line().matches(Regex("From (Ann|Bob|Cy) and 2 others \\(4\\)")))
        assertNull(shadowOf(app).nextStartedService)

        // With MessagesScreen open on t2, a message for t2 starts ThreadFetchService for that
        // thread.
        val open = ScreenSupport.start(ReactActivity::class.java, "MessagesScreen", "{\"threadId\": \"t2\"}")
        message("t2", "Ann Lee")
        val fetch = shadowOf(app).nextStartedService
        assertEquals(ThreadFetchService::class.java.name to "t2", fetch.component?.className to fetch.getStringExtra("threadId"))
        open.pause()
        idle()
        message("t2", "Ann Lee")
        // After pause and a second of idling, a t2 message shows no notification and starts no
        // fetch; other threads still notify.
        assertNull(shown("t2"))
        message("t3", "Ann Lee")
        assertNotNull(shown("t3"))
        // Tapping t1's notification opens its screen with params {"threadId": "t1"}.
        assertEquals("{\"threadId\": \"t1\"}", shadowOf(shown("t1")!!.contentIntent).savedIntent.options?.params)
        assertNull(shadowOf(app).nextStartedService)
        open.stop()
        idle()
        message("t2", "Ann Lee")
        // Once the screen is stopped, t2 notifies again.
        assertNotNull(shown("t2"))
    }

    @Test
    fun newTokenRegistersTheDeviceOnlyWhenSignedIn() {
        val (refresh, access) = signInThroughAuth()
        val component = AppComponent.instance
        component.authManager.storeAuthTokens(refresh, access)
        service.onNewToken("new")
        // About half a second of polling with tokens stored but no pin code registers no device.
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertNull(component.deviceManager.deviceId)
        component.pinCodeManager.storePinCode("1234")
        service.onNewToken("new")
        // Keeps pumping for up to about five seconds, but only while no device id has appeared.
        repeat(500) { if (component.deviceManager.deviceId == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        assertNotNull(component.deviceManager.deviceId)
    }

    @Test
    fun incomingCallNotifiesInBackgroundOpensOnceInFrontAndMissedCallNotifies() {
        fun call(id: String) = push("action_type" to "INCOMING_VIDEO_CONVERSATION", "caller_name" to "Dr Who",
            "video_conversation_id" to id, "space_id" to "s1")
        call("v1")
        val incoming = shown("v1")!!
        // In the background the call notifies, and its full-screen intent opens
        // LockScreenReactActivity.
        assertEquals(LockScreenReactActivity::class.java.name, shadowOf(incoming.fullScreenIntent).savedIntent.component?.className)
        assertEquals("Incoming video call", incoming.extras.getString(Notification.EXTRA_TITLE))

        ScreenSupport.start(ReactActivity::class.java)
        call("v2")
        call("v2")
        // With a screen in front, the first push for v2 starts LockScreenReactActivity directly;
        // the repeat starts nothing and posts no notification.
        assertEquals(LockScreenReactActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shown("v2"))

        push("action_type" to "MISSED_VIDEO_CONVERSATION", "caller_name" to "Dr Who", "video_conversation_id" to "v2")
        val missed = shown("v2")!!
        assertEquals("Missed video call from Dr Who", missed.extras.getString(Notification.EXTRA_TEXT))
        // The missed-call notification opens on the action_more tab.
        assertEquals(R.id.action_more, shadowOf(missed.contentIntent).savedIntent.getIntExtra("extra_selected_navigation_tab_id", 0))
        assertFalse(AppComponent.instance.videoCallManager.openConversationId("v2", com.caldatro.android.managers.VideoCallState.CALL_SCREEN))
    }

    /** getTaskConfig and the config's getters are not public: read them as the task service does. */
    private fun config(service: Class<*>, intent: Intent?): List<Any?> {
        // Builds a fresh service through its public no-argument constructor and reads its task
        // config.
        val config = service.getDeclaredMethod("getTaskConfig", Intent::class.java)
            .apply { isAccessible = true }.invoke(service.getConstructor().newInstance(), intent)!!
        // The getters are read in this order, so index 0 is the key, 1 the data, 2 the timeout and
        // 3 foreground permission.
        return listOf("getTaskKey", "getData", "getTimeout", "isAllowedInForeground")
            .map { HeadlessJsTaskConfig::class.java.getDeclaredMethod(it).apply { isAccessible = true }.invoke(config) }
    }

    @Test
    fun headlessTasksCarryTheirNameExtrasTimeoutAndForegroundPermission() {
        val thread = config(ThreadFetchService::class.java, Intent().putExtra("threadId", "t9"))
        assertEquals(listOf("START_THREAD_FETCH_TASK", "t9", 10000L, true),
            listOf(thread[0], (thread[1] as ReadableMap).getString("threadId"), thread[2], thread[3]))
        val background = config(BackgroundFetchService::class.java, null)
        // With a null intent the background task still gets a data map, and it is empty.
        assertEquals(listOf("START_BACKGROUND_TASKS", 0, 10000L, true),
            listOf(background[0], (background[1] as ReadableMap).toHashMap().size, background[2], background[3]))
    }
}
