/*
 * Starts a service only once the app's process reports foreground importance, polling on the main
 * thread until it does or the retries run out.
 */
package com.caldatro.android.services

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

fun tryToStartService(applicationContext: Context, serviceIntent: Intent, retries: Int = 0) {
    val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // A null process list leaves importance null, which goes to the retry branch.
    val processInfo = activityManager.runningAppProcesses?.get(0)
    val importance = processInfo?.importance

    // Starting a service from the background can be refused, so only start in the foreground.
    if (importance != null && importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        applicationContext.startService(serviceIntent)
    } else if (retries < 30) {
        Handler(Looper.getMainLooper()).postDelayed(
            { tryToStartService(applicationContext, serviceIntent, retries + 1) }, 100
        )
    }
}
