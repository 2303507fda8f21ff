/*
 * Backs a pager with a mutable list of ReactFragment pages. A page's list index is its pager
 * position, and adding or removing a page refreshes the pager.
 */
package com.caldatro.android.modal

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.caldatro.android.ReactFragment

class ModalAdapter(fragmentManager: FragmentManager, private var fragmentList: MutableList<ReactFragment> = mutableListOf()) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(position: Int): ReactFragment = fragmentList[position]

    override fun getCount(): Int = fragmentList.size

    fun addFragment(fragment: ReactFragment) {
        fragmentList.add(fragment)
        notifyDataSetChanged()
    }

    fun removeFragment(selectedItem: Int) {
        fragmentList.removeAt(selectedItem)
        notifyDataSetChanged()
    }

    /**
     * A page still in the list keeps its index as its position. A removed page gets POSITION_NONE,
     * so the pager drops it; for example, after removeFragment(2) on three pages.
     */
    override fun getItemPosition(item: Any): Int =
            fragmentList.indexOf(item).let { if (it == -1) PagerAdapter.POSITION_NONE else it }
}
