/*
 * Drops clicks that come within defaultInterval milliseconds of elapsed realtime after the last
 * accepted click, and passes the rest to onSafeClick.
 */
package com.caldatro.core

import android.os.SystemClock
import android.view.View

class SafeClickListener(
    private var defaultInterval: Int = 1000,
    private val onSafeClick: (View) -> Unit,
    ) : View.OnClickListener {
    private var lastTimeClicked: Long = 0
    override fun onClick(view: View) {
        // Rejected clicks keep the old timestamp, so with 1000 ms, clicks at 5000 and 5600 ms run
        // the action once.
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeClick(view)
    }
}
