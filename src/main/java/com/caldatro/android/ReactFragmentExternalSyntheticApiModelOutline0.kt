package com.caldatro.android

import android.app.NotificationChannel
import android.content.Context
import android.hardware.biometrics.BiometricPrompt

/**
 * Static helpers that wrap framework constructors and casts for notification channels and
 * biometric prompts.
 */
object ReactFragmentExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(str: String, charSequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(str, charSequence, i)
    }

    @JvmStatic
    fun m(obj: Any): BiometricPrompt.AuthenticationCallback {
        // Throws ClassCastException when the object is not an authentication callback.
        return obj as BiometricPrompt.AuthenticationCallback
    }

    @JvmStatic
    fun m(context: Context): BiometricPrompt.Builder {
        return BiometricPrompt.Builder(context)
    }
}
