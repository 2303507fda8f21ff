package com.caldatro.android.biometric.callback

import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Hands the system prompt's results on to the app's BiometricCallback. The prompt closes itself on
 * success and on errors, so there is no dialog to manage here.
 */
@RequiresApi(Build.VERSION_CODES.P)
class BiometricCallbackV28(
    private val biometricCallback: BiometricCallback
) : BiometricPrompt.AuthenticationCallback() {

    /**
     * Only the fact of success is passed on; the result object is dropped.
     */
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
        super.onAuthenticationSucceeded(result)
        biometricCallback.onAuthenticationSuccessful()
    }

    /**
     * A sample that was not recognised. The prompt stays open and more attempts may follow.
     */
    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        biometricCallback.onAuthenticationFailed()
    }

    /**
     * The code and message are passed on unchanged, and the prompt closes after an error.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        super.onAuthenticationError(errorCode, errString)
        biometricCallback.onAuthenticationError(errorCode, errString)
    }
}
