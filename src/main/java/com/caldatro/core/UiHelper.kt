/*
 * Attaches a SafeClickListener with its default 1000 ms interval, so repeat taps within that time
 * are ignored.
 */
package com.caldatro.core

import android.view.View

fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    val safeClickListener = SafeClickListener {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}
