/*
 * Opens a web address in a Custom Tab whose toolbar uses the app's base colour. It is called from
 * JavaScript as "CustomTabsModule" and also by MediaModule, which builds an instance and calls
 * openUrl directly. If no app can handle the tab intent, a short toast is shown instead and the
 * call returns normally.
 */
package com.caldatro.android.modules

import android.content.ActivityNotFoundException
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.caldatro.android.R

class CustomTabsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "CustomTabsModule"
    }

    @ReactMethod
    fun openUrl(url: String) {
        val builder = CustomTabsIntent.Builder()
        // The toolbar colour is attached only to the light colour scheme, and the URL bar is set
        // to hide as the page scrolls.
        val params = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(ContextCompat.getColor(reactApplicationContext, R.color.BASE))
            .build()
        builder.setUrlBarHidingEnabled(true)
        builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, params)
        val customTabsIntent = builder.build()
        // The tab is launched from the application context rather than an activity, which needs
        // the new-task flag. Assigning flags replaces any flags already on the intent.
        customTabsIntent.intent.flags = FLAG_ACTIVITY_NEW_TASK
        try {
            customTabsIntent.launchUrl(reactApplicationContext, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                reactApplicationContext,
                reactApplicationContext.resources.getString(R.string.activity_not_found_exception_open_url),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
