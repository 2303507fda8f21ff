/*
 * Runs the START_THREAD_FETCH_TASK JavaScript task in a headless React Native context and hands it
 * the starting intent's extras. Apart from the task key, it builds its config the same way as the
 * background fetch service.
 */
package com.caldatro.android.services

import android.content.Intent
import android.os.Bundle
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig

private const val START_THREAD_FETCH_TASK = "START_THREAD_FETCH_TASK"

class ThreadFetchService: HeadlessJsTaskService() {
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig {
        val extras: Bundle? = intent?.extras

        val data: WritableMap? = if (intent != null && extras != null) Arguments.fromBundle(extras) else null

        // A missing intent or missing extras yields an empty map. The task gets 10000 ms and may
        // run while the app is in the foreground.
        return HeadlessJsTaskConfig(START_THREAD_FETCH_TASK, data ?: WritableNativeMap(), 10000, true)
    }
}
