/*
 * A pushed detail screen that takes its NavigationOptions from the arguments bundle built by
 * newInstance. It hides the bottom bar while shown and brings it back once the back stack is
 * empty. Status bar styling follows hideNavigationBar when the view is created, and is flipped
 * back on destroy only when the user is not authenticated.
 */
package com.caldatro.android

import android.os.Bundle
import android.view.View
import com.caldatro.android.navigation.NavigationOptions

class DetailReactFragment : ReactFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate; with no arguments navigationOptions keeps its inherited
        // value, while arguments lacking the key make !! throw.
        arguments?.let {
            navigationOptions = it.getParcelable(NAVIGATION_OPTIONS)!!
        }
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toggleBottomNavigationViewVisibility(false)
        toggleStatusBarColor(navigationOptions.hideNavigationBar)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        // A count of 0 means no detail screen remains on the stack, so the bottom bar is shown
        // again.
        val backStackEntryCount = (activity as ReactActivity).supportFragmentManager.backStackEntryCount

        if (backStackEntryCount == 0) toggleBottomNavigationViewVisibility(true)
        if (backStackEntryCount == 0 && !AppComponent.instance.authManager.isAuthenticated()) {
            toggleStatusBarColor(!navigationOptions.hideNavigationBar)
        }
        super.onDestroy()
    }

    private fun toggleBottomNavigationViewVisibility(show: Boolean) {
        // The bottom padding matches the bar height so content does not sit under the visible bar;
        // hiding the bar sets it to 0.
        val fullMarginSize = resources.getDimension(R.dimen.dimen_56dp).toInt()
        // Other activity types have no bottom bar and nothing happens, and a null binding is also
        // skipped.
        if (activity is SecureReactActivityWithBottomBar) {
            if (show) {
                (activity as SecureReactActivityWithBottomBar).mainWithBottombarBinding?.let {
                    it.bottomNavigation.visibility = View.VISIBLE
                    it.screenContent.setPadding(0, 0, 0, fullMarginSize)
                }
            } else {
                (activity as SecureReactActivityWithBottomBar).mainWithBottombarBinding?.let {
                    it.bottomNavigation.visibility = View.GONE
                    it.screenContent.setPadding(0, 0, 0, 0)
                }
            }
        }
    }

    companion object {
        fun newInstance(navigationOptions: NavigationOptions): DetailReactFragment =
            DetailReactFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(NAVIGATION_OPTIONS, navigationOptions)
                }
            }
    }
}
