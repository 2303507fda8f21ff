/*
 * Each added cookie is rendered as a Set-Cookie string and flushed to storage at once. A read
 * splits the manager's cookie string and parses each piece, or returns an empty list when nothing
 * is stored.
 */
package com.caldatro.android.api

import android.webkit.CookieManager
import io.ktor.client.features.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.http.parseServerSetCookieHeader
import io.ktor.http.renderSetCookieHeader

// Ktor cookie storage backed by the Android WebView CookieManager.
class AndroidCookiesStorage: CookiesStorage {

    private val cookieManager = CookieManager.getInstance()

    override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
        cookieManager.setCookie(requestUrl.toString(), renderSetCookieHeader(cookie))
        cookieManager.flush()
    }

    override fun close() {
        // no op
    }

    override suspend fun get(requestUrl: Url): List<Cookie> {
        return cookieManager.getCookie(requestUrl.toString())?.let {
            // For example, "a=1; b=2" yields two cookies, a and b.
            it.split("; ").map { cookie ->
                parseServerSetCookieHeader(cookie)
            }
        } ?: listOf()
    }

    fun removeAllCookies() {
        // The null callback means completion is not reported.
        cookieManager.removeAllCookies(null)
    }
}
