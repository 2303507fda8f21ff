/*
 * Registers a device by posting a DeviceRequest as JSON to /api/devices under the authenticated
 * client's base URL, and returns the decoded DeviceResponse.
 */
package com.caldatro.android.api

import com.caldatro.android.api.models.DeviceRequest
import com.caldatro.android.api.models.DeviceResponse
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType

class DeviceRegistrationApi(private val authenticatedApi: AuthenticatedApi) {
    suspend fun registerDevice(request: DeviceRequest): DeviceResponse {
        // The post runs inside authenticatedApi.call, and whatever that returns becomes this
        // method's result.
        return authenticatedApi.call {
            // The URL is joined by plain concatenation, so a baseURL ending in a slash would
            // produce a double slash.
            authenticatedApi.httpClient.post<DeviceResponse>(authenticatedApi.baseURL + "/api/devices") {
                contentType(ContentType.Application.Json)
                // The JSON content type makes the client serialize the DeviceRequest as JSON.
                body = request
            }
        }
    }
}
