/*
 * Shows the platform biometric prompt on Android P and later. It builds a BiometricPrompt whose
 * title, description and cancel button text come from string resources, then starts authentication
 * straight away. Results arrive on the context's main executor at a BiometricCallbackV28 that
 * wraps the caller's callback.
 */
package com.caldatro.android.biometric.manager

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.annotation.RequiresApi
import com.caldatro.android.R
import com.caldatro.android.biometric.callback.BiometricCallback
import com.caldatro.android.biometric.callback.BiometricCallbackV28

object BiometricFactoryV28 {

    /**
     * Creating a biometric prompt, Only from the P
     * @param context the application context
     * @param biometricCallback the biometric callback
     */
    @RequiresApi(Build.VERSION_CODES.P)
    fun initBiometricPromptV28(context: Context,
                               biometricCallback: BiometricCallback) {
        // The CancellationSignal is created inline and not stored, so nothing here can cancel the
        // scan once it starts.
        BiometricPrompt.Builder(context)
                .setTitle(context.getString(R.string.biometric_dialog_title))
                .setDescription(context.getString(R.string.biometric_dialog_header))
                .setNegativeButton(context.getString(R.string.biometric_dialog_cancel),
                        context.mainExecutor,
                        { dialog, _ -> dialog?.dismiss() })
                .build()
                .authenticate(CancellationSignal(),
                        context.mainExecutor,
                        BiometricCallbackV28(biometricCallback))
    }
}
