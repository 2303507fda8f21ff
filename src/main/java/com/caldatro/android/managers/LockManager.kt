/*
 * A timer started by startLocking sets locked to true when it finishes, after 1000 ms by default.
 * stopLocking cancels the timer and reports locked, and unlock clears it. delayLock swaps in a
 * longer timer, 30000 ms by default, for one start/stop cycle.
 */
package com.caldatro.android.managers

import android.os.CountDownTimer

/**
 * The factory can be replaced; in the default timer the tick interval equals the duration, so only
 * onFinish matters.
 */
class LockManager(private val createTimer: (Long, LockManager) -> CountDownTimer = { timerDuration, lockManager ->
    object :
        CountDownTimer(timerDuration, timerDuration) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            lockManager.locked = true
        }
    }
}) {
    private var timer = createTimer(1000L, this)

    private var lockIsDelayed = false

    var locked = false

    fun delayLock(delayTime: Long = 30000L) {
        lockIsDelayed = true
        timer = createTimer(delayTime, this)
    }

    fun unlock() {
        locked = false
    }

    fun startLocking() {
        timer.start()
    }

    fun stopLocking(): Boolean {

        timer.cancel()

        // Restores the 1000 ms timer only after a delayed cycle, so the longer delay applies to a
        // single cycle.
        if (lockIsDelayed) {
            lockIsDelayed = false
            timer = createTimer(1000L, this)
        }

        return locked
    }
}
