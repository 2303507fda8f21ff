/*
 * Calls the server's login and OAuth token endpoints under the given base URL through the shared
 * Ktor client. authenticate sends the credentials as JSON, while both token methods post
 * form-encoded fields to the same endpoint and decode the reply as Tokens, differing only in
 * grant_type and the field that goes with it.
 */
package com.caldatro.android.api

import com.caldatro.android.api.models.LoginRequest
import com.caldatro.android.api.models.Tokens
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType

class AuthenticationApi(private val baseURL: String, private val httpClient: HttpClient) {

    /**
     * The response type is taken from the declared return type, so the login reply body comes back
     * as plain text, not as a parsed model.
     */
    suspend fun authenticate(email: String, password: String): String {
        val url = "$baseURL/login"
        return httpClient.post(url) {
            contentType(ContentType.Application.Json)
            body = LoginRequest(email, password)
        }
    }

    /**
     * Under OAuth's authorization_code grant, the code and redirect_uri are exchanged for tokens;
     * redirect_uri must match the one used when the code was issued.
     */
    suspend fun requestAccessToken(code: String): Tokens {
        val parameters = Parameters.build {
            append("client_id", CLIENT_ID)
            append("client_secret", CLIENT_SECRET)
            append("grant_type", "authorization_code")
            append("code", code)
            append("redirect_uri", "/")
        }

        val url = "$baseURL/oauth/v2/token"
        return httpClient.post(url) {
            body = FormDataContent(parameters)
        }
    }

    suspend fun refreshAuthentication(refreshToken: String): Tokens {
        val parameters = Parameters.build {
            append("client_id", CLIENT_ID)
            append("client_secret", CLIENT_SECRET)
            append("grant_type", "refresh_token")
            append("refresh_token", refreshToken)
        }

        val url = "$baseURL/oauth/v2/token"
        return httpClient.post(url) {
            body = FormDataContent(parameters)
        }
    }

    private companion object {
        const val CLIENT_ID = "YOUR_CLIENT_ID"
        const val CLIENT_SECRET = "YOUR_CLIENT_SECRET"
    }
}
