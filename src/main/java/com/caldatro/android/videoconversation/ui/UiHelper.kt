/*
 * Animates the view's vertical offset over 200 ms: to zero when hiddenUI is true, else to
 * yDistance.
 */
package com.caldatro.android.videoconversation.ui

import android.view.View
import androidx.core.view.ViewCompat

const val duration = 200L

fun View.animateYTranslation(yDistance: Int, hiddenUI: Boolean) {
    ViewCompat
        .animate(this)
        .setDuration(duration)
        .translationY(if (hiddenUI) 0F else yDistance.toFloat())
}
