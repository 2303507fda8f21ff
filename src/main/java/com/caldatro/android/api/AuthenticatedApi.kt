/*
 * Sends authenticated HTTP requests to paths under baseURL with Ktor and builds the URLs used for
 * single sign-on and OAuth consent. Each request helper prefixes the path with baseURL and runs
 * its request inside call, which maps failures to the app's own exceptions. generateSsoUrl uses a
 * second client that does not follow redirects, because it reads the SSO address from the Location
 * header of the server's answer.
 */
package com.caldatro.android.api

import android.content.pm.ApplicationInfo
import com.caldatro.android.APIException
import com.caldatro.android.APIOfflineException
import com.caldatro.android.AppComponent
import com.caldatro.android.CertificatePinningException
import com.caldatro.android.managers.AuthManager
import com.caldatro.android.media.FilePickResult
import io.ktor.client.HttpClient
import io.ktor.client.features.ResponseException
import io.ktor.client.features.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.http.ContentType
import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.CancellationException
import okhttp3.Headers
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * These are joined with "+" in array order to form the scope parameter of the permissions URL.
 */
internal val scopes = arrayOf(
    "LOGIN",
    "MANAGE_ACCOUNT",
    "MANAGE_MAIL",
    "MANAGE_MAIL_LABEL",
    "MANAGE_CONTACTS",
    "MANAGE_PROFILES",
    "MANAGE_VIDEO_CONVERSATIONS",
    "MANAGE_CONNECTIONS"
)

private const val LOCATION = "Location"

class AuthenticatedApi(
    val baseURL: String,
    val httpClient: HttpClient,
    private val nonRedirectingClient: HttpClient,
    private val authManager: AuthManager
) {
    /**
     * A null map adds no query parameters; otherwise each entry becomes one query parameter. The
     * response body is received as R.
     */
    suspend inline fun <reified R> get(path: String, parameters: Map<String, String>?): R {
        return call {
            httpClient.get(baseURL + path) {
                parameters?.forEach {
                    parameter(it.key, it.value)
                }
            }
        }
    }

    suspend inline fun <reified R> post(path: String, body: Any): R {
        return call {
            httpClient.post(baseURL + path) {
                // TextContent already carries its own content type, so the JSON type is set only
                // for other bodies.
                if (body !is TextContent) {
                    contentType(ContentType.Application.Json)
                }
                this.body = body
            }
        }
    }

    /**
     * Builds a multipart/related body: first a JSON part with Content-Id "metadata", then one part
     * per upload in array order. With no uploads, only the metadata part is sent. The response
     * text is returned.
     */
    suspend inline fun post(path: String, body: String, uploads: Array<FilePickResult>): String {
        return call {
            httpClient.post<String>(baseURL + path) {
                val multipart = MultipartRelatedBody.Builder()
                multipart.addPart(
                    MultipartRelatedBody.Part(
                        headers = Headers.headersOf(
                            "Content-Id", "metadata",
                            "Content-Type", ContentType.Application.Json.toString()
                        ),
                        body = body.toByteArray()
                    )
                )

                for (upload in uploads) {
                    multipart.addFile(AppComponent.instance.context, upload)
                }
                this.body = multipart.build()
            }
        }
    }

    suspend inline fun <reified R> patch(path: String, body: Any): R {
        return call {
            // Unlike post, this sets no content type, so the body is sent with whatever type it
            // carries itself.
            httpClient.patch(baseURL + path) {
                this.body = body
            }
        }

    }

    suspend fun generateSsoUrl(url: String): String {
        return call {
            // The SSO URL is read from the Location header, so redirects must not be followed
            val response = nonRedirectingClient.post<HttpResponse>(baseURL + "/auth/generate-sso-url?redirect_uri=${url.encodeURLParameter()}") {
                // Turning this off stops Ktor from throwing on the 3xx answer the redirect comes
                // in, so the status is checked by hand below.
                expectSuccess = false
            }
            // Accepts 200 through 399. For example, 302 passes, while 404 throws a
            // ResponseException that call turns into an APIException.
            if (response.status.value !in 200 until 400) {
                throw ResponseException(response, response.readText())
            }
            response.headers[LOCATION]?.let {
                // A relative Location such as "/sso/x" becomes baseURL + "/sso/x"; an absolute one
                // is returned unchanged. A missing header throws.
                if (it.startsWith("/")) {
                    baseURL + it
                } else {
                    it
                }
            } ?: throw ResponseException(response, response.readText())
        }
    }

    fun generatePermissionsUrl(): String {
        // Only builds a string and sends no request, so it does not go through call. Example
        // scope: "LOGIN+MANAGE_ACCOUNT+…".
        return baseURL + "/_content/_app/oauth/v2/auth?client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=/&scope=" + scopes.joinToString(
            "+"
        )
    }

    /**
     * Every request helper funnels through here: ResponseException becomes APIException with the
     * status and body text, an unverified peer certificate becomes CertificatePinningException,
     * cancellation passes on, and any other failure is reported as APIOfflineException.
     */
    suspend fun <R> call(function: suspend () -> R): R {
        try {
            addXDebugSessionCookie()
            return function()
        } catch (error: ResponseException) {
            throw APIException(error.response.status.value, error.response.readText())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (error is SSLPeerUnverifiedException) {
                throw CertificatePinningException
            }
            throw APIOfflineException
        }
    }

    /**
     * Debuggable builds send the XDEBUG_SESSION cookie so the server's debugger picks up the
     * request; release builds send nothing extra.
     */
    private suspend fun addXDebugSessionCookie() {
        val context = AppComponent.instance.context
        // This tests the debuggable bit in the application's flags.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            AppComponent.instance.ktorClient.cookiesStorage.addCookie(Url(baseURL), Cookie("XDEBUG_SESSION", "1"))
        }
    }
}
