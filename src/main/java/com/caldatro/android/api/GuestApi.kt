package com.caldatro.android.api

import com.caldatro.android.APIException
import com.caldatro.android.APIOfflineException
import com.caldatro.android.CertificatePinningException
import io.ktor.client.HttpClient
import io.ktor.client.features.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.statement.readText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Calls made before sign-in, so no token or refresh of its own. Bodies arrive from JavaScript as
 * JSON text and answers go back as the response body text.
 */
class GuestApi(private val baseURL: String, private val httpClient: HttpClient) {

    /**
     * path is appended to baseURL as it is, with no slash added between them.
     */
    suspend fun get(path: String): String {
        return call {
            httpClient.get<String>(baseURL + path)
        }
    }

    suspend fun post(path: String, body: String): String {
        return call {
            httpClient.post<String>(baseURL + path) {
                this.body = jsonContent(body)
            }
        }
    }

    suspend fun patch(path: String, body: String): String {
        return call {
            httpClient.patch<String>(baseURL + path) {
                this.body = jsonContent(body)
            }
        }
    }

    /**
     * The text is already JSON, so it is sent as it is; a JSON content type on the request itself
     * would make the client encode the String a second time.
     */
    private fun jsonContent(body: String) = TextContent(body, ContentType.Application.Json)

    /**
     * Same error forms as AuthenticatedApi.call: ResponseException becomes APIException with the
     * status and body text, an unverified peer certificate CertificatePinningException, and any
     * other failure APIOfflineException.
     */
    private suspend fun call(function: suspend () -> String): String {
        try {
            return function()
        } catch (error: ResponseException) {
            // Reached on a non-2xx status because the client sets expectSuccess. For example, a
            // 404 gives APIException(404, body text). This catch comes first, so an HTTP error is
            // never reported as offline.
            throw APIException(error.response.status.value, error.response.readText())
        } catch (error: Throwable) {
            // A failed certificate check arrives as SSLPeerUnverifiedException. It is told apart
            // here before the catch-all offline error.
            if (error is SSLPeerUnverifiedException) {
                throw CertificatePinningException
            }
            throw APIOfflineException
        }
    }
}
