package com.caldatro.android.biometric.manager

import android.content.Context
import com.caldatro.android.biometric.callback.BiometricCallback
import com.caldatro.android.biometric.helper.BiometricHelper

object BiometricFactory {

    /**
     * Creating a biometric prompt based on the api level
     * @param context the application context
     * @param biometricCallback the biometric callback
     */
    fun createBiometricDialog(context: Context,
                              biometricCallback: BiometricCallback) {
        // On P and above the system prompt is used, and below P the V23 manager builds its own
        // dialog.
        if (BiometricHelper.isBiometricPromptEnabled()) {
            BiometricFactoryV28.initBiometricPromptV28(context, biometricCallback)
        } else {
            // A new manager instance is created on every call, so no state is kept between
            // prompts.
            BiometricManagerV23(context).initBiometricPromptV23(biometricCallback)
        }
    }
}
