package com.caldatro.android.biometric.helper

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

/**
 * Holds device-level capability checks and the app-level fingerprint preference, which is stored
 * under a single boolean key.
 */
object BiometricHelper {

    private const val KEY_FINGERPRINT = "key_fingerprint"
    /**
     * Evaluated once when the object is first used; fingerprint APIs are only queried from M
     * upwards.
     */
    private val isSdkVersionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    /**
     * BiometricPrompt exists only from P, so this decides which prompt the factory builds.
     */
    private val isBiometricPromptEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /**
     * Check whether the fingerprint unlock is supported at the device level
     * @param context the application context
     * @return true if the hardware is supported, a fingerprint is registered and the permission is granted, otherwise false
     */
    fun isBiometricEnabled(context: Context): Boolean {
        // The SDK check comes first so that on older devices the short-circuit skips the
        // fingerprint manager calls entirely.
        return isSdkVersionSupported && isHardwareSupported(context)
                && isFingerprintRegistered(context) && isPermissionGranted(context)
    }

    fun isBiometricPromptEnabled(): Boolean = isBiometricPromptEnabled

    /**
     * Checking whether the device has fingerprint hardware
     */
    private fun isHardwareSupported(context: Context): Boolean
        = FingerprintManagerCompat.from(context).isHardwareDetected

    /**
     * Checking if at least one fingerprint is enrolled
     */
    private fun isFingerprintRegistered(context: Context): Boolean
        = FingerprintManagerCompat.from(context).hasEnrolledFingerprints()

    /**
     * Checking whether the fingerprint unlock is enabled at an app level
     * @param sharedPreferences the app shared preferences
     * @return true if the fingerprint unlock is enabled, otherwise false
     */
    fun isBiometricUnlockEnabled(sharedPreferences: SharedPreferences): Boolean
        = sharedPreferences.getBoolean(KEY_FINGERPRINT, false)

    /**
     * Update fingerprint shared preference
     * @param sharedPreferences the app shared preferences
     * @param enable whether the fingerprint unlock should be enabled
     */
    fun toggleBiometricUnlock(
            sharedPreferences: SharedPreferences,
            enable: Boolean
    ) {
        // apply() writes asynchronously, so a read right after still sees the new value in memory,
        // but a crash before the disk write can lose it.
        sharedPreferences.edit()
                .putBoolean(KEY_FINGERPRINT, enable)
                .apply()
    }

    /**
     * Checks whether the user has granted you the USE_FINGERPRINT permission
     * @param context the application context
     * @return true if the user has authorized the use of USE_FINGERPRINT
     */
    fun isPermissionGranted(context: Context): Boolean {
        val permissionResult = ActivityCompat
                .checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
        // Anything other than PERMISSION_GRANTED, including PERMISSION_DENIED, counts as not
        // granted.
        return permissionResult == PackageManager.PERMISSION_GRANTED
    }
}
