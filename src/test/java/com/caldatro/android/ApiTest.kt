/*
 * Robolectric tests of the API and auth layer, run against a backend that is started before each
 * test. They cover refreshing a stale token before a request, query strings, and multipart upload
 * order. They check that concurrent refreshes share one network call, and that a rejected refresh,
 * or a 401 after a refresh, clears tokens and opens the guest screen, while a server error keeps
 * them. They also cover the update-needed alert after a pinning failure, the guest store, and the
 * full reset done by AuthModule.
 */
package com.caldatro.android

import android.app.AlertDialog
import android.net.Uri
import android.webkit.CookieManager
import com.caldatro.android.ScreenSupport.idle
import com.caldatro.android.ScreenSupport.nextStarted
import com.caldatro.android.ScreenSupport.options
import com.caldatro.android.api.AuthenticatedApi
import com.caldatro.android.api.AuthenticationApi
import com.caldatro.android.managers.AuthManager
import com.caldatro.android.modules.ApiModule
import com.caldatro.android.modules.AuthModule
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.CertificatePinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * The getter reads AppComponent.instance on every access, so it always returns the current
     * component's manager.
     */
    private val auth get() = AppComponent.instance.authManager

    @Before
    fun backend() {
        Backend.start()
    }

    private fun api() = module<ApiModule>()

    /**
     * Creates a Result, lets block start the call with its promise, waits on it, and returns it so
     * the test can read value or code.
     */
    private fun call(block: (Result) -> Unit) = Result().also(block).await()

    /**
     * Calls setTokenLifetime(long) by reflection on the object that Backend.start() returns. A
     * value of 0 makes new tokens expire at once, and 3600 restores the normal lifetime.
     */
    private fun lifetime(seconds: Long) =
        Backend.start().javaClass.getMethod("setTokenLifetime", Long::class.javaPrimitiveType).invoke(Backend.start(), seconds)

    /**
     * nextStarted removes the intent it returns from the queue, so each check sees a new start.
     * The guest screen must carry showLoggedOutAlert=true in its JSON params.
     */
    private fun assertGuestScreenWithAlert() {
        val options = nextStarted()!!.options!!
        assertEquals(START_GUEST, options.componentName)
        assertEquals(true, JSONObject(options.params!!).getBoolean("showLoggedOutAlert"))
    }

    @Test
    fun staleTokenIsRefreshedAndRequestsCarryQueryAndUploadsInOrder() {
        // Only the access token is stale, so the post must refresh it first and then succeed with
        // the body echoed back.
        auth.storeAuthTokens(signInThroughAuth().first, "stale")
        val api = api()
        assertEquals("{\"a\":1}", call { api.post("/api/notes", "{\"a\":1}", "[]", it.promise) }.value)
        val access = auth.getAccessToken()
        assertNotEquals("stale", access)
        assertEquals("{\"a\":1,\"b\":2}", call { api.patch("/api/notes", "{\"b\":2}", it.promise) }.value)
        // The query values arrive as doubles. The test expects 2.0 to be sent as "2" and 2.5 as
        // "2.5".
        call { api.get("/matomo.php", JavaOnlyMap.of("page", 2.0, "ratio", 2.5), it.promise) }
        assertEquals(mapOf("page" to "2", "ratio" to "2.5"), Backend.hits.last())
        val files = listOf("first.txt" to "one", "second.txt" to "two").map { (name, text) ->
            val file = File(app.filesDir, "pics/$name").apply { parentFile!!.mkdirs(); writeText(text) }
            val uri = Uri.fromFile(file)
            JSONObject(mapOf("type" to "txt", "contentType" to "text/plain", "name" to name, "contentLength" to text.length, "url" to uri.toString()))
        }
        call { api.post("/api/uploads", "{\"title\":\"t\"}", files.toString(), it.promise) }
        val parts = JSONObject(Backend.store["/api/uploads"]!!).getJSONArray("parts")
        // The metadata part comes first, then the files in list order. Each part is identified by
        // its Content-Id header.
        assertEquals(listOf("metadata" to "{\"title\":\"t\"}", "first.txt" to "one", "second.txt" to "two"),
            (0 until parts.length()).map { parts.getJSONObject(it).let { p -> p.getJSONObject("headers").getString("Content-Id") to p.getString("body") } })
        // The upload and the later calls reuse the refreshed token without refreshing again.
        assertEquals(access, auth.getAccessToken())
    }

    @Test
    fun concurrentRefreshesSpendTheRefreshTokenOnce() {
        val sent = AtomicInteger()
        // Port 0 lets the system pick a free port. The cached pool lets both requests be handled
        // at the same time.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val n = sent.incrementAndGet()
            Thread.sleep(300) // a slow network, so that both refreshes are under way together
            val body = "{\"access_token\":\"a$n\",\"refresh_token\":\"r$n\",\"token_type\":\"bearer\",\"scope\":\"\",\"expires_in\":3600}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            auth.storeAuthTokens("refresh", "access")
            val manager = AuthManager(AuthenticationApi("http://127.0.0.1:${server.address.port}", AppComponent.instance.ktorClient.client), AppComponent.instance.sharedPreferences)
            // Two refreshes run together on IO threads. Exactly one returns the new token "a1" and
            // the other returns null. The server counts one request, and the stored pair is r1/a1.
            val refreshed = runBlocking { List(2) { async(Dispatchers.IO) { manager.refreshAuthentication() } }.awaitAll() }
            assertEquals(listOf("a1"), refreshed.filterNotNull())
        } finally {
            server.stop(0)
        }
        assertEquals(1, sent.get())
        assertEquals("r1" to "a1", auth.getRefreshToken() to auth.getAccessToken())
    }

    @Test
    fun unauthorizedAfterRefreshOrRejectedRefreshResetsButServerErrorKeepsTokens() {
        // Tokens expire at once, so the request after the refresh is also rejected and the tokens
        // are reset. The finally block restores the lifetime even if the call throws.
        lifetime(0)
        try {
            auth.storeAuthTokens(signInThroughAuth().first, "stale")
            call { api().get("/api/notes", null, it.promise) }
        } finally {
            lifetime(3600)
        }
        assertNull(auth.getRefreshToken())
        assertGuestScreenWithAlert()
        // The backend rejects the refresh token "unknown", which must also clear the tokens and
        // open the guest screen with the alert.
        auth.storeAuthTokens("unknown", "stale")
        call { api().get("/api/notes", null, it.promise) }
        assertNull(auth.getRefreshToken())
        assertGuestScreenWithAlert()
        shadowOf(app).clearNextStartedActivities()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Replies 503 with no body. The refresh returns null, but the stored tokens are kept and
        // no screen is started.
        server.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        server.start()
        try {
            auth.storeAuthTokens("refresh", "access")
            val failing = AuthManager(AuthenticationApi("http://127.0.0.1:${server.address.port}", AppComponent.instance.ktorClient.client), AppComponent.instance.sharedPreferences)
            assertNull(runBlocking { failing.refreshAuthentication() })
        } finally {
            server.stop(0)
        }
        assertEquals("refresh" to "access", auth.getRefreshToken() to auth.getAccessToken())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun unverifiedPeerShowsUpdateNeededAlert() {
        val activity = ScreenSupport.start(ReactActivity::class.java, START_GUEST).get()
        val pinned = HttpClient(OkHttp) {
            // The client pins backend.example to a fixed hash. The call must end in the
            // update-needed dialog instead of settling the promise.
            engine { config { certificatePinner(CertificatePinner.Builder().add("backend.example", "sha256/" + "A".repeat(43) + "=").build()) } }
        }
        val api = ApiModule(ReactApplicationContext(app), AppComponent.instance.guestApi,
            AuthenticatedApi("https://backend.example", pinned, pinned, auth))
        val result = Result()
        api.get("/api/notes", null, result.promise)
        // Polls for up to about 2 seconds, running the main looper between checks, because the
        // request finishes off the main thread.
        repeat(200) { if (ShadowAlertDialog.getLatestAlertDialog() == null) Thread.sleep(10).also { idle() } }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.update_needed_dialog_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("com.android.vending", shadowOf(activity).nextStartedActivity.`package`)
        // The promise is neither resolved nor rejected.
        assertNull(result.value ?: result.error)
    }

    @Test
    fun guestCallsUseTheStoreAndRejectMissingPaths() {
        val api = api()
        // The guest store merges each patch into the saved JSON, and an unknown path gives code
        // "404".
        assertEquals("{\"n\":1}", call { api.postAsGuest("/guest/form", "{\"n\":1}", it.promise) }.value)
        assertEquals("{\"n\":1,\"m\":2}", call { api.patchAsGuest("/guest/form", "{\"m\":2}", it.promise) }.value)
        assertEquals("{\"n\":1,\"m\":2}", call { api.getAsGuest("/guest/form", it.promise) }.value)
        assertEquals("404", call { api.getAsGuest("/guest/none", it.promise) }.code)
    }

    @Test
    fun resetClearsPreferencesCookiesAndDeviceAndOpensGuestWithAlert() {
        val (refresh, access) = signInThroughAuth()
        val module = module<AuthModule>()
        // Storing credentials also registers this device's FCM token with the backend.
        assertEquals(true, call { module.storeCredentials(refresh, access, "1234", it.promise) }.value)
        val token = FirebaseMessaging.getInstance().token.result!!
        assertTrue(Backend.devices.values.any { it.contains(token) })
        assertTrue(AppComponent.instance.deviceManager.deviceId != null)
        shadowOf(app).clearNextStartedActivities()
        module.reset(true)
        // reset finishes asynchronously, so the device ID is polled for up to about 2 seconds. The
        // test then checks the preferences, the backend cookie, the FCM token and the guest
        // screen.
        repeat(200) { if (AppComponent.instance.deviceManager.deviceId != null) Thread.sleep(10) }
        assertNull(AppComponent.instance.deviceManager.deviceId)
        assertTrue(app.getSharedPreferences("caldatro", 0).all.isEmpty())
        assertNull(CookieManager.getInstance().getCookie("https://backend.example"))
        assertNotEquals(token, FirebaseMessaging.getInstance().token.result)
        assertGuestScreenWithAlert()
    }
}
