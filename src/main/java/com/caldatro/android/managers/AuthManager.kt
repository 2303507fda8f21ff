/*
 * Holds the refresh token, access token and a Base64 encryption key in encrypted shared
 * preferences. It wraps the authentication API so that HTTP error responses surface as
 * APIException with the status code and body text. Token refresh runs under a mutex so that
 * concurrent callers spend the refresh token only once. A rejected refresh token, or a missing
 * one, triggers reset, which wipes all preferences and cookies and sends the user to the guest
 * screen.
 */
package com.caldatro.android.managers

import android.content.Context
import android.util.Base64
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.caldatro.android.APIException
import com.caldatro.android.AppComponent
import com.caldatro.android.startGuestActivity
import com.caldatro.android.startLockedActivity
import com.caldatro.android.api.AuthenticationApi
import com.caldatro.android.api.models.Tokens
import com.caldatro.encryptedpreferences.EncryptedSharedPreferences
import io.ktor.client.features.ResponseException
import io.ktor.client.statement.readText
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.security.SecureRandom

class AuthManager constructor(
    private val authenticationApi: AuthenticationApi,
    private val sharedPreferences: EncryptedSharedPreferences
) {
    /**
     * Shared by every refreshAuthentication call on this instance; at most one refresh request is
     * in flight at a time.
     */
    private val mutex = Mutex()

    fun getAccessToken(): String? {
        return sharedPreferences.getString(ACCESS_TOKEN, null)
    }

    fun getRefreshToken(): String? {
        return sharedPreferences.getString(REFRESH_TOKEN, null)
    }

    /**
     * The key is stored as Base64 text and decoded back to the raw 64 bytes written by
     * createNewEncryptionKey.
     */
    fun getEncryptionKey(): ByteArray? {
        return sharedPreferences.getString(ENCRYPTION_KEY, null)?.let { encodedKey ->
            Base64.decode(encodedKey, Base64.DEFAULT)
        }
    }

    suspend fun authenticate(email: String, password: String): String {
        return try {
            authenticationApi.authenticate(email, password)
        } catch (e: ResponseException) {
            val response = e.response
            val statusCode = response.status.value

            // The error body is read so that callers get the server's message alongside the
            // status; exceptions other than ResponseException propagate unchanged.
            val body = response.readText()
            throw APIException(statusCode, body)
        }
    }

    suspend fun requestAccessToken(code: String): Tokens {
        return try {
            authenticationApi.requestAccessToken(code)
        } catch (e: ResponseException) {
            val response = e.response
            val statusCode = response.status.value

            val body = response.readText()
            throw APIException(statusCode, body)
        }
    }

    /**
     * Returns the new access token, or null when no refresh token is stored, another refresh
     * already replaced it, or the request fails.
     */
    suspend fun refreshAuthentication(): String? {
        if (getRefreshToken() == null) {
            AppComponent.instance.authManager.reset(true)

            return null
        }

        // The token is captured before waiting on the lock, so the comparison inside the lock can
        // detect a refresh that finished meanwhile.
        val tokenUsed = getRefreshToken() ?: throw APIException(HttpStatusCode.BadRequest.value)
        // One refresh at a time: the stored token is re-read under the lock; a refresh that ran
        // meanwhile replaced it, so this call returns null instead of spending a second refresh.
        mutex.withLock {
            if (tokenUsed != getRefreshToken()) {
                return null
            }

            return try {
                val tokens = authenticationApi.refreshAuthentication(tokenUsed)
                // Storing the new refresh token is what makes the check above return null for
                // callers that were waiting with the old token.
                storeAuthTokens(tokens.refreshToken, tokens.accessToken)

                tokens.accessToken
            } catch (e: ResponseException) {
                val statusCode = e.response.status.value

                // A client error, such as 401, means the token was rejected, so the session is
                // wiped. A server error, such as 503, keeps the tokens for a later retry and is
                // recorded in Crashlytics.
                if (statusCode in 400..499) {
                    AppComponent.instance.authManager.reset(true)
                } else {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

                null
            } catch (e: Throwable) {
                null
            }
        }
    }

    fun createNewEncryptionKey(): ByteArray? {
        val random = SecureRandom()
        val bytes = ByteArray(64)
        random.nextBytes(bytes)

        val editor = sharedPreferences.edit()
        editor.putString(ENCRYPTION_KEY, Base64.encodeToString(bytes, Base64.DEFAULT))

        // commit writes synchronously; null tells the caller the key was not persisted, so it
        // should not be relied on after a restart.
        return if (editor.commit()) bytes else null
    }

    fun storeAuthTokens(refreshToken: String?, accessToken: String?): Boolean {
        val editor = sharedPreferences.edit()

        editor.putString(REFRESH_TOKEN, refreshToken)
        editor.putString(ACCESS_TOKEN, accessToken)

        return editor.commit()
    }

    /**
     * True when a refresh token and a PIN code are stored.
     */
    fun isAuthenticated(): Boolean {
        return sharedPreferences.getString(
            REFRESH_TOKEN,
            null
        ) != null && sharedPreferences.getString(PIN_CODE, null) != null
    }

    fun lockApp(context: Context) {
        // An app with no stored session is never locked, so a guest user does not see the lock
        // screen.
        if (AppComponent.instance.authManager.isAuthenticated()) {
            AppComponent.instance.lockManager.startLocking()

            startLockedActivity(context)
        }
    }

    fun reset(showLoggedOutAlert: Boolean) {
        AppComponent.instance.deviceManager.unregisterDevice()

        // Clears every stored entry, including the encryption key, not only the tokens. apply
        // writes asynchronously, unlike the commit calls above.
        sharedPreferences.edit().clear().apply()

        AppComponent.instance.ktorClient.cookiesStorage.removeAllCookies()

        startGuestActivity(AppComponent.instance.context, true, showLoggedOutAlert)
    }
}

private const val REFRESH_TOKEN: String = "refresh_token"

private const val ACCESS_TOKEN: String = "access_token"

private const val ENCRYPTION_KEY: String = "encryption_key"
