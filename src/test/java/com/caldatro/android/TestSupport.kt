package com.caldatro.android

import android.app.Activity
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaFormat
import android.os.Looper
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.caldatro.android.modules.AuthModule
import com.caldatro.android.modules.ModulesReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The backend stand-in, started once per JVM on 443 by the system class loader and shared by every sandbox. */
object Backend {
    private val server: Any by lazy {
        // Kept in system properties, which every Robolectric sandbox shares, so the server starts
        // once per JVM.
        System.getProperties().getOrPut("stubs.backend") {
            ClassLoader.getSystemClassLoader().loadClass("stubs.backend.BackendServer")
                .getMethod("start", Int::class.javaPrimitiveType).invoke(null, 443)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> get(name: String): T = server.javaClass.getMethod(name).invoke(server) as T

    fun start() = server
    val hits: List<Map<String, String>> get() = get("hits")
    val store: MutableMap<String, String> get() = get("store")
    val devices: Map<String, String> get() = get("devices")
}

val app: MainApplication get() = ApplicationProvider.getApplicationContext()

/** The app's own module instance, as ModulesReactPackage builds it, with [activity] as current activity. */
inline fun <reified T : NativeModule> module(activity: Activity? = null): T {
    val context = ReactApplicationContext(app)
    // Makes the activity the context's current one.
    if (activity != null) context.onHostResume(activity)
    return ModulesReactPackage().createNativeModules(context).filterIsInstance<T>().first()
}

/** Signs the test user in as JS does through the Auth module (the permissions page opened with the app's cookies); gives (refresh, access). */
fun signInThroughAuth(): Pair<String, String> {
    Backend.start()
    val auth = module<AuthModule>()
    Result().also { auth.authenticate("user@caldatro.example", "secret123", it.promise) }.await()
    val url = Result().also { auth.generatePermissionsUrl(it.promise) }.value as String
    // Everything after "code=" in the redirect is taken as the code.
    val code = openPage(url).getHeaderField("Location").substringAfter("code=")
    val tokens = Result().also { auth.requestAccessToken(code, it.promise) }.await().value as ReadableMap
    return tokens.getString("refreshToken")!! to tokens.getString("accessToken")!!
}

/** A web view loading [url] with the app's cookies: the page's answer, its redirect not followed. */
fun openPage(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
    // Not followed, so the Location header stays readable.
    instanceFollowRedirects = false
    // The cookies the app's web sessions set go with the request.
    CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
}

/** The device's H.264 encoder and decoder, and a player that plays its sounds (ringtones). */
fun deviceMedia() {
    // Every sound lasts 1000 ms and prepares with no delay.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    // One encoder and one decoder.
    listOf(true, false).forEach { encoder ->
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(encoder)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                .setColorFormats(intArrayOf(COLOR_FormatYUV420Flexible))
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480)).build()).build())
    }
}

/** A promise that records what it settles with; [await] idles the main looper until it settles. */
class Result {
    private val latch = CountDownLatch(1)
    var value: Any? = null
    var error: ReadableMap? = null
    val promise: Promise = PromiseImpl(
        { args -> value = args.firstOrNull(); latch.countDown() },
        { args -> error = args.firstOrNull() as ReadableMap?; latch.countDown() })

    fun await(): Result {
        // Up to 1000 rounds of idle plus a 10 ms wait, about 10 s.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (latch.await(10, TimeUnit.MILLISECONDS)) return this
        }
        throw AssertionError("promise never settled")
    }

    val code: String? get() = error?.getString("code")
}
