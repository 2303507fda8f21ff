@file:JvmName("DeviceRegistrationManagerKt")

package com.caldatro.android.managers

/**
 * Sent as the platform field of every device registration.
 */
internal const val PLATFORM_NAME = "android"
/**
 * Shared preferences key under which the hashed device id is kept.
 */
const val DEVICE_ID = "deviceId"
