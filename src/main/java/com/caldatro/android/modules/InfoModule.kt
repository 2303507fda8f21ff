/*
 * Supplies fixed device and build details to JavaScript as the constants of the "Info" module
 * rather than through method calls. Each value comes from the build configuration, the platform
 * build info or the app's resources.
 */
package com.caldatro.android.modules

import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.caldatro.android.BuildConfig
import com.caldatro.android.R

class InfoModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "Info"
    }

    /**
     * A port is appended only if the build defines one. For example, domain "example.org" with
     * port "8443" gives "example.org:8443", while an empty port leaves the bare domain.
     */
    private val domain = BuildConfig.DOMAIN
    private val portNumber = BuildConfig.PORT_NUMBER
    private val formattedDomain =
        if (portNumber.isNotEmpty()) "$domain:$portNumber" else BuildConfig.DOMAIN

    override fun getConstants(): MutableMap<String, String?> {
        val androidVersion = Build.VERSION.RELEASE
        val appVersion = BuildConfig.VERSION_NAME
        val appName = reactApplicationContext.getString(R.string.app_name)
        // Brand and model are joined with a single space.
        val deviceModel = Build.BRAND + " " + Build.MODEL
        // Every asterisk is stripped, so a formatted domain like "*.example.org" reaches scripts
        // as ".example.org".
        val domain = formattedDomain.replace("*", "")
        // From Android 7 (API N), the first of the configured locales is used, and older versions
        // read the single locale field. Only the language code is sent, such as "en".
        val locale =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                reactApplicationContext.resources.configuration.locales[0].language
            } else {
                reactApplicationContext.resources.configuration.locale.language
            }
        return mutableMapOf(
            "locale" to locale,
            "target" to "client",
            "appName" to appName,
            "domain" to domain,
            "appVersion" to appVersion,
            "deviceModel" to deviceModel,
            "systemVersion" to androidVersion,
        )
    }
}
