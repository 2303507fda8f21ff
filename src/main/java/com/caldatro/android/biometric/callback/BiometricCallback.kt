package com.caldatro.android.biometric.callback

/**
    Callback that receives the result of a biometric authentication.

    @method onAuthenticationSuccessful()
    @method onAuthenticationFailed()
    @method onAuthenticationError(int errorCode, CharSequence errString)
 */
interface BiometricCallback {

    fun onAuthenticationSuccessful()

    /**
     * Called for each rejected attempt; more attempts may follow.
     */
    fun onAuthenticationFailed()

    /**
     * Terminal result; errString may be null.
     */
    fun onAuthenticationError(errorCode: Int, errString: CharSequence?)
}
