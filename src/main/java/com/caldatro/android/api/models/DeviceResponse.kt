package com.caldatro.android.api.models

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * The device ID returned for a registered device.
 *
 * @property deviceId The device ID that is sent back from the backend.
 */
@JsonNaming(
    PropertyNamingStrategy.SnakeCaseStrategy::class
)
/**
 * Snake case naming means the backend's device_id key fills deviceId; a missing key leaves no
 * value for this non-null property.
 */
data class DeviceResponse(
    val deviceId: String,
)
