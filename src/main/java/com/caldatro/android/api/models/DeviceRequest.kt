package com.caldatro.android.api.models

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * A set of properties representing the device.
 *
 * @property name A device name.
 * @property type A device type.
 * @property registrationId A push registration ID.
 * @property osVersion This version of the operating system.
 * @property appVersion This version of the application.
 */
@JsonNaming(
    PropertyNamingStrategy.SnakeCaseStrategy::class
)
/**
 * Jackson maps each property to its snake_case key, so registrationId is written as
 * registration_id and osVersion as os_version; renaming a property changes the wire key.
 */
data class DeviceRequest(
    val name: String,
    val type: String,
    val registrationId: String,
    val osVersion: String,
    val appVersion: String,
)
