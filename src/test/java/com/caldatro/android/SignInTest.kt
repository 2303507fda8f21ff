package com.caldatro.android

import com.caldatro.android.api.AuthenticationApi
import com.caldatro.android.managers.AuthManager
import com.caldatro.android.managers.PinCodeResult
import com.caldatro.android.modules.AuthModule
import com.caldatro.android.services.BackgroundFetchService
import com.caldatro.encryptedpreferences.EncryptedSharedPreferences
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val auth by lazy { module<AuthModule>() }
    private val c get() = AppComponent.instance

    @Before
    fun backend() {
        Backend.start()
    }

    @Test
    fun authenticateAcceptsTheUserAndRejectsAWrongPassword() {
        assertEquals(true, Result().also { auth.authenticate("user@caldatro.example", "secret123", it.promise) }.await().value)
        val wrong = Result().also { auth.authenticate("user@caldatro.example", "nope", it.promise) }.await()
        assertEquals("401", wrong.code)
        assertEquals("{\"error_code\":\"INVALID_CREDENTIALS\"}", wrong.error?.getString("message"))
    }

    @Test
    fun permissionCodeGivesTokensAndAnSsoUrl() {
        val (refresh, access) = signInThroughAuth()
        c.authManager.storeAuthTokens(refresh, access)
        val url = Result().also { auth.generateSsoUrl("/next", it.promise) }.await().value as String
        assertTrue(url, url.startsWith("https://backend.example/auth/sso?token="))
    }

    @Test
    fun requestAccessTokenReportsOfflineAndUnknownErrors() {
        fun codeAt(base: String): String? {
            val manager = AuthManager(AuthenticationApi(base, c.ktorClient.client), c.sharedPreferences)
            val module = AuthModule(ReactApplicationContext(app), manager, c.pinCodeManager, c.lockManager, c.authenticatedApi)
            return Result().also { module.requestAccessToken("code", it.promise) }.await().code
        }
        assertEquals(APIOfflineException.code, codeAt("https://unknown.example"))
        assertEquals("UnknownException", codeAt("https://backend.example/not-oauth"))
    }

    @Test
    fun storeCredentialsSignsInAndRegistersTheDevice() {
        val (refresh, access) = signInThroughAuth()
        assertEquals(false, Result().also { auth.isAuthenticated(it.promise) }.value)
        c.lockManager.locked = true
        assertEquals(true, Result().also { auth.storeCredentials(refresh, access, "1234", it.promise) }.await().value)
        assertEquals(true, Result().also { auth.isAuthenticated(it.promise) }.value)
        assertEquals(access, Result().also { auth.getAccessToken(it.promise) }.value)
        assertFalse(c.lockManager.locked)
        assertTrue(Backend.devices.keys.any { EncryptedSharedPreferences.hash(it) == c.deviceManager.deviceId })
        assertEquals(BackgroundFetchService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertEquals(64, c.authManager.getEncryptionKey()?.size)
        assertEquals(PinCodeResult.Success, c.pinCodeManager.checkPinCode("1234"))
    }

    @Test
    fun encryptionKeyIsCreatedWhenMissingAndKept() {
        val key = { (Result().also { auth.getEncryptionKey(it.promise) }.value as ReadableArray).toArrayList() }
        val first = key()
        assertEquals(64, first.size)
        assertEquals(first, key())
        assertEquals(first, c.authManager.getEncryptionKey()!!.map { it.toDouble() })
    }
}
