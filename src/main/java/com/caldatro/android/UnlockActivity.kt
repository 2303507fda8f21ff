/*
 * Shows the unlock screen of the React app and passes it initial props: biometric touch is on only
 * when the device supports biometrics and the user has enabled biometric unlock, while the face ID
 * and manual-lock flags are always false. On every resume it registers the device if it has no id
 * yet, tries to start the background fetch service and stores itself on the application. Pause
 * clears that reference. A successful authentication unlocks the lock manager and closes the task.
 */
package com.caldatro.android

import android.content.Intent
import android.os.Bundle
import com.caldatro.android.biometric.callback.BiometricCallback
import com.caldatro.android.biometric.helper.BiometricHelper
import com.caldatro.android.services.BackgroundFetchService
import com.caldatro.android.services.tryToStartService
import com.caldatro.android.ui.setLightStatusBar

class UnlockActivity : ReactActivity(), BiometricCallback {

    override fun putExtraProps(initialProps: Bundle) {
        initialProps.putBoolean(
            "enableBiometricTouch",
            BiometricHelper.isBiometricEnabled(this) &&
                BiometricHelper.isBiometricUnlockEnabled(AppComponent.instance.sharedPreferences)
        )

        initialProps.putBoolean("lockedManually", false)

        initialProps.putBoolean("enableFaceId", false)

    }

    override fun onResume() {
        super.onResume()

        val deviceManager = AppComponent.instance.deviceManager
        if (deviceManager.deviceId == null) {
            // Both callbacks are empty, so the result is ignored; the check runs again on each
            // resume until an id exists.
            deviceManager.registerDevice({}, {})
        }

        // try to start the background service, this is a "best-effort" operation
        tryToStartService(applicationContext, Intent(applicationContext, BackgroundFetchService::class.java))

        (application as MainApplication).unlockActivity = this

        setLightStatusBar()
    }

    override fun onPause() {
        super.onPause()
        (application as MainApplication).unlockActivity = null
    }

    override fun onAuthenticationSuccessful() {
        AppComponent.instance.lockManager.unlock()
        finishAndRemoveTask()
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
    }

    override fun onAuthenticationFailed() {
    }
}
