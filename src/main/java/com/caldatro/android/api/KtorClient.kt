package com.caldatro.android.api

import android.content.Context
import com.caldatro.android.constants.HEADER_ACCEPT
import com.caldatro.android.constants.HEADER_ACCEPT_VALUE
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.features.cookies.HttpCookies
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JacksonSerializer
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

/**
 * The app's HTTP clients: one OkHttp engine carrying the authorization interceptor, JSON bodies
 * through Jackson, cookies kept in the WebView cookie store.
 */
class KtorClient(authorizationInterceptor: AuthorizationInterceptor, context: Context) {

    /**
     * Declared before the clients, which read it while they are built.
     */
    val cookiesStorage = AndroidCookiesStorage()

    /**
     * A status outside 2xx throws ResponseException, which the API classes turn into APIException.
     */
    val client: HttpClient = HttpClient(OkHttp) {
        expectSuccess = true
        engine {
            // Set on the engine, so the interceptor sees every request of both clients.
            addInterceptor(authorizationInterceptor)
        }
        install(JsonFeature) {
            serializer = JacksonSerializer()
        }
        // Both clients share this one storage, so a cookie set through either is sent by the
        // other.
        install(HttpCookies) {
            storage = cookiesStorage
        }
        // Computed once when the client is built, not per request.
        val userAgent = getUserAgentHeader(context)
        defaultRequest {
            header(HttpHeaders.UserAgent, userAgent)
            // Added to every request made by either client.
            header(HEADER_ACCEPT, HEADER_ACCEPT_VALUE)
        }
    }

    /**
     * Same engine, features and headers, but a redirect is handed back as the response, so its
     * Location header can be read.
     */
    val nonRedirectingClient: HttpClient = client.config {
        // Only this flag differs. Everything else is copied from the client's configuration.
        followRedirects = false
    }
}
