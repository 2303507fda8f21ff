/*
 * Exposes biometric unlock to JavaScript as the "Biometrics" module: scripts can ask whether the
 * device supports it, read or flip the stored opt-in, and request the prompt. The module passes
 * itself as the callback to the dialog it creates, so the outcome comes back through its own
 * override methods. On success it unlocks the app's lock manager and closes the current task. A
 * lockout error turns the "enableBiometricTouch" property off on the top screen.
 */
package com.caldatro.android.modules

import android.hardware.biometrics.BiometricPrompt
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.caldatro.android.AppComponent
import com.caldatro.android.ReactActivity
import com.caldatro.android.biometric.callback.BiometricCallback
import com.caldatro.android.biometric.helper.BiometricHelper
import com.caldatro.android.biometric.manager.BiometricFactory
import com.caldatro.encryptedpreferences.EncryptedSharedPreferences

class BiometricsModule(
    reactContext: ReactApplicationContext,
    private val sharedPreferences: EncryptedSharedPreferences
) : ReactContextBaseJavaModule(reactContext), BiometricCallback {

    override fun getName(): String {
        return "Biometrics"
    }

    @ReactMethod
    fun showBiometricDialog() {
        // The dialog is requested only when the device supports biometrics and the user has opted
        // in; otherwise the call does nothing, and JavaScript gets no result either way.
        val isEnabled = BiometricHelper.isBiometricEnabled(reactApplicationContext)
        if (isEnabled && BiometricHelper.isBiometricUnlockEnabled(AppComponent.instance.sharedPreferences)) {
            // The dialog is created on the UI thread, and if no activity is current by then
            // nothing is shown.
            UiThreadUtil.runOnUiThread {
                currentActivity?.let { activity ->
                    BiometricFactory.createBiometricDialog(activity, this)
                }
            }
        }
    }

    @ReactMethod
    fun isFingerprintUnlockAvailable(promise: Promise) {
        promise.resolve(BiometricHelper.isBiometricEnabled(reactApplicationContext))
    }

    @ReactMethod
    fun isFingerprintUnlockEnabled(promise: Promise) {
        promise.resolve(BiometricHelper.isBiometricUnlockEnabled(sharedPreferences))
    }

    @ReactMethod
    fun toggleFingerprint(enable: Boolean) {
        BiometricHelper.toggleBiometricUnlock(sharedPreferences, enable)
    }

    /**
     * The lock is released before the current activity's task is finished and removed from the
     * recent tasks list.
     */
    override fun onAuthenticationSuccessful() {
        AppComponent.instance.lockManager.unlock()
        currentActivity?.finishAndRemoveTask()
    }

    override fun onAuthenticationFailed() {

    }

    /**
     * Only the temporary and permanent lockout codes are handled, by setting
     * "enableBiometricTouch" to false in the top fragment's React properties. Other error codes
     * are ignored.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
            (currentActivity as? ReactActivity)?.setReactPropertiesOnTopFragment {
                it.putBoolean("enableBiometricTouch", false)
            }
        }
    }
}
