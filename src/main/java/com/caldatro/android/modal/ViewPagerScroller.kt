package com.caldatro.android.modal

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * A scroller whose scrolls always take scrollDuration milliseconds, whatever duration the pager
 * asks for; the four-argument startScroll ends up here too.
 */
class ViewPagerScroller(
    context: Context,
    interpolator: Interpolator?,
    private val scrollDuration: Int
) : Scroller(context, interpolator) {

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        // The duration argument is dropped, so every scroll takes exactly scrollDuration
        // milliseconds, however far it goes.
        super.startScroll(startX, startY, dx, dy, scrollDuration)
    }
}
