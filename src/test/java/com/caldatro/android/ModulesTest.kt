/*
 * Drives bridge modules directly under Robolectric and checks what each hands back: a Result's
 * promise, a started intent, a toast, constants or requests recorded by Backend. The mail and
 * custom-tab tests first check the started intent. They then turn on Robolectric's activity
 * resolution check so that the same call meets a device with no handler. The analytics test polls
 * through awaitHit because hits arrive on other threads.
 */
package com.caldatro.android

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.caldatro.android.ScreenSupport.nextStarted
import com.caldatro.android.modules.CustomTabsModule
import com.caldatro.android.modules.InfoModule
import com.caldatro.android.modules.MailModule
import com.caldatro.android.modules.MatomoModule
import com.caldatro.android.modules.MemoryStoreModule
import com.caldatro.android.modules.PermissionModule
import com.caldatro.android.modules.WriteLockModule
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    @Test
    fun mailJoinsRecipientsEncodesTextAndAnswersFalseWithoutMailApp() {
        val mail = module<MailModule>()
        // Recipients are joined with a comma, and subject and body are percent-encoded: "Hi &
        // bye?" becomes Hi%20%26%20bye%3F and "a b" becomes a%20b.
        val sent = Result().also { mail.composeMail(JavaOnlyArray.of("a@x.example", "b@x.example"), "Hi & bye?", "a b", it.promise) }
        assertEquals(true, sent.value)
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:a@x.example,b@x.example?subject=Hi%20%26%20bye%3F&body=a%20b", intent.dataString)
        // From here the shadow starts only intents that an installed activity resolves; nothing
        // handles mailto, so the next call resolves false.
        shadowOf(app).checkActivities(true)
        assertEquals(false, Result().also { mail.composeMail(JavaOnlyArray.of("a@x.example"), "s", "b", it.promise) }.value)
    }

    @Test
    fun customTabOpensWithToolbarColourOrToastsWithoutBrowser() {
        val tabs = module<CustomTabsModule>()
        tabs.openUrl("https://help.example/faq")
        val intent = nextStarted()!!
        assertEquals(Uri.parse("https://help.example/faq"), intent.data)
        // The toolbar colour of the light colour scheme must equal the app's BASE colour.
        val colour = CustomTabsIntent.getColorSchemeParams(intent, CustomTabsIntent.COLOR_SCHEME_LIGHT).toolbarColor
        assertEquals(ContextCompat.getColor(app, R.color.BASE), colour)
        // With resolution checking on and no browser, the same openUrl shows the
        // activity_not_found_exception_open_url toast instead.
        shadowOf(app).checkActivities(true)
        tabs.openUrl("https://help.example/faq")
        assertEquals(app.getString(R.string.activity_not_found_exception_open_url), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "de")
    fun infoGivesDomainLocaleAndClientTarget() {
        val constants = module<InfoModule>().constants
        assertEquals("backend.example", constants["domain"])
        assertEquals("de", constants["locale"])
        assertEquals("client", constants["target"])
    }

    @Test
    fun analyticsRequestsReachTheTracker() {
        Backend.start()
        val matomo = module<MatomoModule>()
        // Hits recorded before this point, possibly by earlier tests, are skipped by index.
        val before = Backend.hits.size
        matomo.trackScreen("ModulesTestScreen")
        matomo.trackEvent("ModulesTestCategory", "press", "ModulesTestName")
        matomo.setCustomDimension(4, "ModulesTestValue")
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Matches the first new hit that has the key and, when a value is given, exactly that
        // value.
        fun hit(key: String, value: String? = null) = awaitHit(before) { it.containsKey(key) && (value == null || it[key] == value) }
        val screen = hit("action_name", "ModulesTestScreen")
        assertEquals("25", screen["idsite"])
        // The screen name is appended to the base URL; for the custom dimension hit the URL is the
        // bare base.
        assertEquals("https://com.caldatro.android/ModulesTestScreen", screen["url"])
        val event = hit("e_c", "ModulesTestCategory")
        assertEquals("press" to "ModulesTestName", event["e_a"] to event["e_n"])
        assertEquals("https://com.caldatro.android/", hit("dimension4", "ModulesTestValue")["url"])
        assertEquals("25", hit("download")["idsite"])
    }

    /**
     * Polls up to 500 times, 20 ms apart (about ten seconds), scanning only hits from index from
     * on; it throws AssertionError if none matches.
     */
    private fun awaitHit(from: Int, match: (Map<String, String>) -> Boolean): Map<String, String> {
        repeat(500) {
            Backend.hits.drop(from).firstOrNull(match)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("tracker got no such hit")
    }

    @Test
    fun memoryStoreKeepsValueUnlessOverwriteAndWriteLockResolves() {
        val store = module<MemoryStoreModule>()
        fun put(value: String, overwrite: Boolean) = Result().also { store.storeValue("k", value, overwrite, it.promise) }.await().value
        assertEquals("a", put("a", false))
        // Without overwrite the first value stays: storing "b" over "a" resolves "a", while
        // overwrite replaces it with "c".
        assertEquals("a", put("b", false))
        assertEquals("c", put("c", true))
        assertEquals("c", Result().also { store.retrieveValue("k", it.promise) }.await().value)
        val lock = Result().also { module<WriteLockModule>().lock(it.promise) }.await()
        assertNull(lock.error)
    }

    @Test
    fun videoPermissionsResolveTrueOnlyWhenAllGrantedForTheirRequest() {
        // Each answer starts a fresh ReactActivity and makes the request. It then feeds back the
        // permissions the shadow last saw requested, with the given request code and grant
        // results.
        fun answer(code: Int, vararg grants: Int): Any? {
            val activity = ScreenSupport.start(ReactActivity::class.java, START_THREADS).get()
            return Result().also {
                module<PermissionModule>(activity).checkVideoConversationPermissions(it.promise)
                activity.onRequestPermissionsResult(code, shadowOf(activity).lastRequestedPermission.requestedPermissions, grants)
            }.value
        }
        // Only code 2444 with every grant 0 (PERMISSION_GRANTED) resolves true; one -1 or a
        // different code such as 1 resolves false.
        assertEquals(true, answer(2444, 0, 0, 0, 0))
        assertEquals(false, answer(2444, 0, -1, 0, 0))
        assertEquals(false, answer(1, 0, 0, 0, 0))
    }
}
