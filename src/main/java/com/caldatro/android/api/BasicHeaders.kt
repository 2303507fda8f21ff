/*
 * Builds a User-Agent value from the device brand, model and Android release plus the app's name
 * and version.
 */
package com.caldatro.android.api

import android.content.Context
import android.os.Build
import com.caldatro.android.BuildConfig
import com.caldatro.android.R

fun getUserAgentHeader(context: Context): String {
    // Read from resources, so a localized app name changes the header.
    val appName = context.getString(R.string.app_name)
    val appVersion = BuildConfig.VERSION_NAME
    val deviceBrand = Build.BRAND
    val deviceModel = Build.MODEL
    val androidVersion = Build.VERSION.RELEASE

    // Example: "Google Pixel 7 Android v14 Caldatro v3.8.3".
    return "$deviceBrand $deviceModel Android v$androidVersion $appName v$appVersion"
}
