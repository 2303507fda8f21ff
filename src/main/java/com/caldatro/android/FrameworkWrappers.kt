/*
 * Exposes Android notification-channel and biometric-prompt constructors, plus a callback cast, as
 * static methods on a single object, so Java callers can use them without an instance.
 */
package com.caldatro.android

import android.app.NotificationChannel
import android.content.Context
import android.hardware.biometrics.BiometricPrompt

object FrameworkWrappers {
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun authenticationCallback(callback: Any): BiometricPrompt.AuthenticationCallback {
        // An unchecked cast that throws ClassCastException if the argument is not a
        // BiometricPrompt.AuthenticationCallback.
        return callback as BiometricPrompt.AuthenticationCallback
    }

    @JvmStatic
    fun biometricPromptBuilder(context: Context): BiometricPrompt.Builder {
        return BiometricPrompt.Builder(context)
    }
}
