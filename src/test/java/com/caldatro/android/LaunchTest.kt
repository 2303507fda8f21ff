/*
 * Shared screen-test helpers and LaunchActivity tests. ScreenSupport signs in by writing to the
 * managers directly. It builds activities carrying NavigationOptions and reads them back from
 * started intents. LaunchTest checks which activity and start screen a deep link or a launcher tap
 * opens, signed in or not, and that a launcher tap on a task that is already running starts
 * nothing.
 */
package com.caldatro.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.caldatro.android.ScreenSupport.nextStarted
import com.caldatro.android.ScreenSupport.options
import com.caldatro.android.ScreenSupport.signIn
import com.caldatro.android.navigation.NavigationOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Helpers of the screen tests (launch, navigation, lock). */
object ScreenSupport {
    /** Signs in as storeCredentials leaves it: a refresh token, a stored PIN (1234) and a registered device. */
    fun signIn() {
        AppComponent.instance.authManager.storeAuthTokens("refresh", "access")
        AppComponent.instance.pinCodeManager.storePinCode("1234")
        AppComponent.instance.deviceManager.storeDeviceId("device")
    }

    /**
     * Removes and returns the next activity the app started, or null.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    val Intent.options get() = getParcelableExtra<NavigationOptions>(ReactActivity.EXTRA_REACT_NAVIGATION_OPTIONS)

    /**
     * Puts NavigationOptions (root defaults to "Root") and any extras on the intent. setup() takes
     * the activity through create, start and resume, and the controller is returned.
     */
    fun <A : ReactActivity> start(type: Class<A>, root: String = "Root", params: String? = null, extras: Intent.() -> Unit = {}) = Robolectric.buildActivity(
        type, Intent(app, type).putExtra(ReactActivity.EXTRA_REACT_NAVIGATION_OPTIONS, NavigationOptions(componentName = root, params = params)).apply(extras)
    ).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * A null link builds a launcher intent, and any other link builds a VIEW intent for that URI.
     */
    private fun launch(link: String?): Intent? {
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
        return nextStarted()
    }

    @Test
    fun deepLinkToThreadOpensGuestScreenWhenSignedOut() {
        val started = launch("https://backend.example/app/messages/42")!!
        assertEquals(ReactActivity::class.java.name, started.component?.className)
        // Signed out, even a message deep link opens the guest screen.
        assertEquals(START_GUEST, started.options?.componentName)
    }

    @Test
    fun signedInDeepLinksPickTheStartScreen() {
        signIn()
        val thread = launch("https://backend.example/app/messages/42")!!
        assertEquals(SecureReactActivityWithBottomBar::class.java.name, thread.component?.className)
        assertEquals("START_MESSAGES", thread.options?.componentName)
        // The thread ID in the path becomes threadId in the params. Settings links and a plain
        // launch fall back to the threads screen.
        assertEquals("42", JSONObject(thread.options?.params!!).getString("threadId"))
        assertEquals(START_THREADS, launch("https://backend.example/app/messages")?.options?.componentName)
        assertEquals(START_TREATMENTS, launch("https://backend.example/app/assignments")?.options?.componentName)
        assertEquals(START_THREADS, launch("https://backend.example/app/settings")?.options?.componentName)
        assertEquals(START_THREADS, launch(null)?.options?.componentName)
    }

    @Test
    fun launcherTapOnARunningTaskKeepsIt() {
        val controller = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        // Marks the activity as not the task root before setup, so it finishes without starting
        // anything.
        shadowOf(controller.get()).setIsTaskRoot(false)
        assertTrue(controller.setup().get().isFinishing)
        assertNull(nextStarted())
    }
}
