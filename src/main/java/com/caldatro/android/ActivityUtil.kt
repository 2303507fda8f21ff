/*
 * Extension functions that let an activity show over the lock screen and wake the display, and a
 * second one that reverts the window settings.
 */
package com.caldatro.android

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.view.WindowManager

fun Activity.turnScreenOnAndKeyguardOff() {
    // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices get just the
    // keep-screen-on flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // requestDismissKeyguard needs API 26, so on older versions the keyguard is left in place.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        keyguardManager.requestDismissKeyguard(this, null)
    }
}

fun Activity.turnScreenOffAndKeyguardOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
        setTurnScreenOn(false)
    }
    // The keyguard is not shown again here; only the window settings from the other function are
    // undone.
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
