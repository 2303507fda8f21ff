/*
 * Runs the JavaScript task registered as START_BACKGROUND_TASKS in a headless React Native context
 * and passes it the starting intent's extras as a map.
 */
package com.caldatro.android.services

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class BackgroundFetchService: HeadlessJsTaskService()  {
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig {
        val extras = intent?.extras

        val data: WritableMap? = if (intent != null && extras != null) Arguments.fromBundle(extras) else null

        // Without an intent or extras the task gets an empty map. It may run for 10000 ms, and
        // true lets it run while the app is in the foreground.
        return HeadlessJsTaskConfig("START_BACKGROUND_TASKS", data ?: WritableNativeMap(), 10000, true)
    }
}
