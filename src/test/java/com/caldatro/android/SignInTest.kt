/*
 * Runs AuthModule against Backend, started before each test, and checks what the managers in
 * AppComponent hold afterwards. The managers are tokens, pin code, lock and device. Tests needing
 * tokens get them from signInThroughAuth. Tests needing a different base URL or broken storage
 * build their own AuthManager, PinCodeManager or AuthModule and reuse the component's other parts.
 */
package com.caldatro.android

import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import com.caldatro.android.api.AuthenticationApi
import com.caldatro.android.managers.AuthManager
import com.caldatro.android.managers.PinCodeManager
import com.caldatro.android.managers.PinCodeResult
import com.caldatro.android.modules.AuthModule
import com.caldatro.android.services.BackgroundFetchService
import com.caldatro.encryptedpreferences.EncryptedSharedPreferences
import com.caldatro.encryption.Crypto
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val auth by lazy { module<AuthModule>() }
    /**
     * Read on each use, so every access gets whatever instance AppComponent holds at that moment.
     */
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
        // A wrong password rejects with code "401" and the backend's JSON body as the message.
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
            // Only the base URL differs from the app's own wiring.
            val manager = AuthManager(AuthenticationApi(base, c.ktorClient.client), c.sharedPreferences)
            val module = AuthModule(ReactApplicationContext(app), manager, c.pinCodeManager, c.lockManager, c.authenticatedApi)
            return Result().also { module.requestAccessToken("code", it.promise) }.await().code
        }
        // A host that cannot be reached maps to the offline code; a reachable URL that answers
        // wrongly maps to "UnknownException".
        assertEquals(APIOfflineException.code, codeAt("https://unknown.example"))
        assertEquals("UnknownException", codeAt("https://backend.example/not-oauth"))
    }

    @Test
    fun storeCredentialsSignsInAndRegistersTheDevice() {
        val (refresh, access) = signInThroughAuth()
        assertEquals(false, Result().also { auth.isAuthenticated(it.promise) }.value)
        // Locked first, to show that a successful store unlocks.
        c.lockManager.locked = true
        assertEquals(true, Result().also { auth.storeCredentials(refresh, access, "1234", it.promise) }.await().value)
        assertEquals(true, Result().also { auth.isAuthenticated(it.promise) }.value)
        assertEquals(access, Result().also { auth.getAccessToken(it.promise) }.value)
        assertFalse(c.lockManager.locked)
        // The backend keeps raw device keys; the device manager stores their hash, so one backend
        // key must hash to the stored id.
        assertTrue(Backend.devices.keys.any { EncryptedSharedPreferences.hash(it) == c.deviceManager.deviceId })
        assertEquals(BackgroundFetchService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        // Signing in also leaves a 64-byte encryption key and starts BackgroundFetchService.
        assertEquals(64, c.authManager.getEncryptionKey()?.size)
        assertEquals(PinCodeResult.Success, c.pinCodeManager.checkPinCode("1234"))
    }

    @Test
    fun storeCredentialsThatCannotBeStoredNeitherRegistersNorUnlocks() {
        val (refresh, access) = signInThroughAuth()
        // A device whose storage takes no writes: each editor's commit fails.
        val editor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharedPreferences.Editor::class.java)) { proxy, method, _ ->
            if (method.name == "commit") false else proxy
        } as SharedPreferences.Editor
        val failing = object : ContextWrapper(app) {
            // Reads still go to the real preferences; only edit() is swapped for the failing
            // editor.
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                object : SharedPreferences by app.getSharedPreferences(name, mode) { override fun edit() = editor }
        }
        val pins = PinCodeManager(EncryptedSharedPreferences(failing, Crypto(c.keyStoreManager), "pins"), c.lockManager)
        val module = AuthModule(ReactApplicationContext(app), c.authManager, pins, c.lockManager, c.authenticatedApi)
        c.lockManager.locked = true
        assertEquals(false, Result().also { module.storeCredentials(refresh, access, "1234", it.promise) }.await().value)
        // Gives any background work about half a second before checking that nothing changed.
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(c.lockManager.locked)
        assertNull(c.deviceManager.deviceId)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun encryptionKeyIsCreatedWhenMissingAndKept() {
        // The key comes back as a ReadableArray of numbers.
        val key = { (Result().also { auth.getEncryptionKey(it.promise) }.value as ReadableArray).toArrayList() }
        val first = key()
        assertEquals(64, first.size)
        assertEquals(first, key())
        // JS arrays carry numbers as doubles, so the stored bytes are compared as doubles.
        assertEquals(first, c.authManager.getEncryptionKey()!!.map { it.toDouble() })
    }
}
