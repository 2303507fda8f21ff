/*
 * Attaches the current access token from AuthManager to every OkHttp request and handles 401
 * replies. A refresh happens only when a token was sent. After a refresh the request is retried
 * once, and a 401 that survives the retry resets the session with a logged-out alert.
 */
package com.caldatro.android.api

import com.caldatro.android.AppComponent
import com.caldatro.android.managers.AuthManager
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthorizationInterceptor: Interceptor {

    private val authManager: AuthManager
        get() = AppComponent.instance.authManager

    override fun intercept(chain: Interceptor.Chain): Response {
        val accessToken = authManager.getAccessToken()
        val request = newRequestWithAccessToken(chain.request(), accessToken)
        var response = chain.proceed(request)
        if (accessToken == null) {
            return response
        }

        if (response.code == 401) {
            // Locking on the class object lets only one request at a time refresh, across all
            // interceptor instances.
            synchronized(AuthorizationInterceptor::class.java) {
                // Another request may already have refreshed the token meanwhile
                val newAccessToken = authManager.getAccessToken()
                // The token captured before sending has changed, so another thread already
                // refreshed; retrying with the new token skips a second refresh.
                if (accessToken != newAccessToken) {
                    response.close()
                    return chain.proceed(newRequestWithAccessToken(request, newAccessToken))
                }

                // runBlocking holds this OkHttp thread until the suspending refresh returns the
                // new token, because intercept must return synchronously.
                runBlocking {
                    val token = authManager.refreshAuthentication()
                    response.close()
                    response = chain.proceed(newRequestWithAccessToken(request, token))
                }
            }
        }

        // This is reached after the refreshed retry, so a 401 here means the new token was
        // rejected as well.
        if (response.code == 401) {
            authManager.reset(showLoggedOutAlert = true)
        }

        return response
    }

    private fun newRequestWithAccessToken(request: Request, accessToken: String?): Request {
        // With no token, the request is sent without an Authorization header.
        accessToken ?: return request
        return request.newBuilder()
            .header(HttpHeaders.Authorization, "Bearer $accessToken")
            .build()
    }
}
