/*
 * Robolectric tests of fingerprint unlock. A shadow fingerprint manager and the USE_FINGERPRINT
 * grant control whether unlock is available. ShadowBiometricPrompt drives the prompt that
 * BiometricsModule shows, and the tests check that a lockout turns off enableBiometricTouch and
 * that success unlocks. The last test checks that the cancel button of the older fingerprint sheet
 * stops the scan.
 */
package com.caldatro.android

import android.Manifest.permission.USE_FINGERPRINT
import android.content.pm.PackageManager.FEATURE_FINGERPRINT
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import com.caldatro.android.ScreenSupport.idle
import com.caldatro.android.biometric.callback.BiometricCallback
import com.caldatro.android.biometric.manager.BiometricManagerV23
import com.caldatro.android.modules.BiometricsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class BiometricsTest {
    /**
     * Turns the fingerprint feature on and sets whether hardware is present and how many
     * fingerprints are enrolled. Each call replaces the previous setting.
     */
    private fun enroll(hardware: Boolean, fingerprints: Int) {
        shadowOf(app.packageManager).setSystemFeature(FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(hardware)
            setDefaultFingerprints(fingerprints)
        }
    }

    @Test
    fun availableNeedsHardwareEnrolmentAndPermissionAndToggleIsKept() {
        val bio = module<BiometricsModule>()
        fun available() = Result().also { bio.isFingerprintUnlockAvailable(it.promise) }.await().value
        enroll(true, 1)
        // Unlock is available only with the permission, the hardware and at least one enrolled
        // fingerprint, so each missing piece gives false.
        assertEquals(false, available())
        shadowOf(app).grantPermissions(USE_FINGERPRINT)
        assertEquals(true, available())
        enroll(true, 0)
        assertEquals(false, available())
        enroll(false, 1)
        assertEquals(false, available())
        bio.toggleFingerprint(true)
        // A new module instance reads the enabled toggle, so the setting is stored and not held in
        // the module.
        assertEquals(true, Result().also { module<BiometricsModule>().isFingerprintUnlockEnabled(it.promise) }.await().value)
    }

    @Test
    fun promptLockoutTurnsTouchOffAndSuccessUnlocks() {
        enroll(true, 1)
        shadowOf(app).grantPermissions(USE_FINGERPRINT)
        val activity = ScreenSupport.start(ReactActivity::class.java, START_UNLOCK).get()
        val bio = module<BiometricsModule>(activity)
        fun props() = activity.topReactFragment()!!.mReactRootView!!.appProperties!!
        fun show() = bio.showBiometricDialog().also { idle() }
        show()
        // No prompt appears until fingerprint unlock is turned on.
        assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt())
        bio.toggleFingerprint(true)
        show()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "cancel")
        idle()
        // After a cancel, the flag stays true. true is the default if the flag is absent.
        assertTrue(props().getBoolean("enableBiometricTouch", true))
        show()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out")
        idle()
        // A lockout error sets enableBiometricTouch to false.
        assertFalse(props().getBoolean("enableBiometricTouch", true))
        AppComponent.instance.lockManager.locked = true
        show()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // A successful scan while locked clears the lock and finishes the screen.
        assertFalse(AppComponent.instance.lockManager.locked)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fingerprintSheetCancelEndsTheScan() {
        enroll(true, 1)
        var succeeded = false
        BiometricManagerV23(ScreenSupport.start(ReactActivity::class.java).get()).initBiometricPromptV23(object : BiometricCallback {
            override fun onAuthenticationSuccessful() { succeeded = true }
            override fun onAuthenticationFailed() {}
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {}
        })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_cancel).performClick()
        idle()
        // runCatching lets the test go on whether or not the shadow still has a pending scan.
        // Either way, success must not reach the callback.
        runCatching { Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).authenticationSucceeds() }
        assertFalse(succeeded)
    }
}
