/*
 * Forwards analytics calls from JavaScript to MatomoManager unchanged: screen views, events with
 * an optional name, and custom dimension values by id. The module keeps no state and returns
 * nothing to scripts.
 */
package com.caldatro.android.modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.caldatro.android.managers.MatomoManager

class MatomoModule(
    reactContext: ReactApplicationContext,
    private val matomoManager: MatomoManager
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "Matomo"

    @ReactMethod
    fun trackScreen(category: String) {
        matomoManager.trackScreen(category)
    }

    @ReactMethod
    fun trackEvent(category: String, action: String, name: String?) {
        // The name may arrive as null from JavaScript and is passed on as it is.
        matomoManager.trackEvent(category, action, name)
    }

    @ReactMethod
    fun setCustomDimension(id: Int, value: String) {
        matomoManager.setCustomDimension(id, value)
    }
}
