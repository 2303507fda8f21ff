/*
 * Entry activity that holds the splash screen, records a download event, turns an incoming VIEW
 * intent's URI into NavigationOptions, and passes them to startFirstActivity before fading out.
 * URI mapping checks path segments in a fixed order: a messages link with a thread id wins, then
 * assignments or dossier, otherwise the root with no options.
 */
package com.caldatro.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.caldatro.android.navigation.NavigationOptions
import org.json.JSONObject

const val LINK = "link"
const val DEEP_LINK_MESSAGES = "messages"
const val DEEP_LINK_TREATMENTS = "assignments"
const val DEEP_LINK_DOSSIER = "dossier"

class LaunchActivity : com.facebook.react.ReactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // The condition always returns true, so the splash stays up until this activity is
        // replaced.
        splashScreen.setKeepOnScreenCondition { true }

        // A launcher tap while the app already runs: keep the existing task instead of starting over
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null
            && intent.action.equals(Intent.ACTION_MAIN)
        ) {
            // Returns before any tracking or navigation runs.
            finish()
            return
        }

        AppComponent.instance.matomoManager.trackDownload()

        var nextActivityNavigationOptions: NavigationOptions? = null

        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            nextActivityNavigationOptions = getIntentActionNavigationOptions(intent.data)
        }

        startFirstActivity(this, nextActivityNavigationOptions, true)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun getIntentActionNavigationOptions(intentData: Uri?): NavigationOptions? {
        if (intentData != null) {
            val pathSegments = intentData.pathSegments

            if (pathSegments.contains(DEEP_LINK_MESSAGES)) {
                // For example, /messages/42 gives threadId "42", while a URI ending in /messages
                // yields null and falls through to the treatments check.
                val lastPathSegment = intentData.lastPathSegment?.takeIf { it != DEEP_LINK_MESSAGES }

                if (lastPathSegment != null) {
                    AppComponent.instance.matomoManager.trackEvent(LINK, "navigate-to-thread")
                    return NavigationOptions(
                        componentName = "START_MESSAGES",
                        params = "{\"threadId\": ${JSONObject.quote(lastPathSegment)}}"
                    )
                }
            }

            val assignments = pathSegments.contains(DEEP_LINK_TREATMENTS)
            val dossier = pathSegments.contains(DEEP_LINK_DOSSIER)

            // `or` is the non-short-circuit Boolean or, which is harmless here because both values
            // are already computed.
            if (assignments or dossier) {
                AppComponent.instance.matomoManager.trackEvent(LINK, "navigate-to-treatments")
                return NavigationOptions(componentName = START_TREATMENTS)
            }
        }
        // Also reached when the intent carries no data URI.
        AppComponent.instance.matomoManager.trackEvent(LINK, "navigate-to-root")
        return null
    }
}
