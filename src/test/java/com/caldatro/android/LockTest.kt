/*
 * Robolectric tests of PIN checks and locking. They check that wrong PINs count down and then sign
 * out. They check that the unlock screen clears the lock only in the foreground, that lockApp
 * works only when signed in, and that leaving a secure screen locks after a timer. The last test
 * checks that the lock screen closes on the finish broadcast.
 */
package com.caldatro.android

import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caldatro.android.ScreenSupport.idle
import com.caldatro.android.ScreenSupport.nextStarted
import com.caldatro.android.ScreenSupport.start
import com.caldatro.android.ScreenSupport.options
import com.caldatro.android.ScreenSupport.signIn
import com.caldatro.android.modules.AuthModule
import com.caldatro.android.permissions.PermissionActivity
import com.caldatro.android.services.BackgroundFetchService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val lock get() = AppComponent.instance.lockManager
    /**
     * Reads value without waiting, so the promise must already be settled when checkPinCode
     * returns.
     */
    private fun AuthModule.check(pin: String) = Result().also { checkPinCode(pin, it.promise) }.value

    @Test
    fun wrongPinsCountDownThenSignOut() {
        signIn()
        val auth = module<AuthModule>()
        // A wrong PIN returns the attempts left. A right PIN resets the count to 2, and reaching 0
        // signs out and opens the guest screen in a cleared task.
        assertEquals(2, auth.check("0000"))
        assertEquals(true, auth.check("1234"))
        assertEquals(2, auth.check("0000"))
        assertEquals(1, auth.check("0000"))
        assertEquals(0, auth.check("0000"))
        idle()
        assertFalse(AppComponent.instance.authManager.isAuthenticated())
        val guest = nextStarted()!!
        assertEquals(START_GUEST, guest.options?.componentName)
        assertTrue(guest.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun unlockScreenClosesOnTheRightPinAndUnlocksInTheForeground() {
        signIn()
        lock.locked = true
        val controller = start(UnlockActivity::class.java, START_UNLOCK)
        val unlock = controller.get()
        // While the unlock screen is resumed, the app holds it and starts the background fetch
        // service. pause clears the reference.
        assertSame(unlock, app.unlockActivity)
        assertEquals(BackgroundFetchService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        val auth = module<AuthModule>(unlock)
        AppStateHelper.isAppInForeground = false
        // In the background, the right PIN resolves true but keeps the app locked. In the
        // foreground, it unlocks and finishes the screen.
        assertEquals(true, auth.check("1234"))
        assertTrue(lock.locked)
        AppStateHelper.isAppInForeground = true
        assertEquals(true, auth.check("1234"))
        assertFalse(lock.locked)
        assertTrue(unlock.isFinishing)
        controller.pause()
        assertNull(app.unlockActivity)
    }

    @Test
    fun lockAppOnlyWhenSignedIn() {
        val auth = module<AuthModule>()
        auth.lockApp()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Signed out, lockApp starts nothing and isLocked stays false even after 2 seconds.
        assertNull(nextStarted())
        assertEquals(false, Result().also { auth.isLocked(it.promise) }.value)
        signIn()
        auth.lockApp()
        assertEquals(START_UNLOCK, nextStarted()?.options?.componentName)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(true, Result().also { auth.isLocked(it.promise) }.value)
    }

    @Test
    fun leavingTheSecureScreenLocksAfterTheTimer() {
        signIn()
        val controller = start(SecureReactActivity::class.java, START_THREADS)
        // Pauses, lets the looper run for the given time, resumes, and reports whether the unlock
        // screen was started.
        fun away(millis: Long): Boolean {
            controller.pause()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            controller.resume()
            return nextStarted()?.component?.className == UnlockActivity::class.java.name
        }
        idle()
        assertEquals(PermissionActivity::class.java.name, nextStarted()?.component?.className)
        // The notification question's pause is delayed, the next one isn't.
        assertFalse(away(1500))
        assertFalse(away(500))
        // With the pause not delayed, 500 ms away does not lock but 1500 ms does.
        assertTrue(away(1500))
    }

    @Test
    fun lockScreenClosesOnTheFinishEvent() {
        // The keyguard is locked while the incoming-call screen opens. The local broadcast uses
        // the same action string as FINISH_EVENT_ACTION.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val activity = start(LockScreenReactActivity::class.java, "IncomingCall").get()
        assertFalse(activity.isFinishing)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("finish-event"))
        idle()
        assertTrue(activity.isFinishing)
    }
}
