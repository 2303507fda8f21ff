/*
 * A ViewPager that ignores all touch input, so pages change only through code. Its internal page
 * scroller is replaced by reflection at construction.
 */
package com.caldatro.android.modal

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class ModalViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var scrollerField = ViewPager::class.java.getDeclaredField("mScroller")

    init {
        // Replace the pager's internal scroller to control the page transition speed
        scrollerField.isAccessible = true
        scrollerField.set(this, ViewPagerScroller(context, null, 1000))
    }

    /**
     * Returning false here and in onTouchEvent means swipes neither take touches from the pages
     * nor move the pager.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
