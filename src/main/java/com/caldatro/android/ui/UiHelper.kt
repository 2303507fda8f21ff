/*
 * Helpers that fit the status bar to the theme, show or hide the bottom navigation bar of a
 * SecureReactActivity, set fragment slide animations and hide the soft keyboard. The status bar
 * helpers read and rewrite the window's system UI visibility flags. setLightStatusBar asks
 * isDarkThemeOn first, so it only requests dark icons on a light theme. The bottom bar helpers
 * return without change when the activity is not a SecureReactActivity or its binding is null.
 */
package com.caldatro.android.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentTransaction
import com.caldatro.android.R
import com.caldatro.android.SecureReactActivity

fun Activity.setLightStatusBar() {
    var flags = window.decorView.systemUiVisibility
    flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    // Dark icons are only requested outside night mode. The status bar color below is set in both
    // cases.
    if (!isDarkThemeOn()) {
        window.decorView.systemUiVisibility = flags
    }

    window.statusBarColor = resources.getColor(R.color.BASE, null)
}

fun Activity.clearLightStatusBar() {
    var flags = window.decorView.systemUiVisibility
    // With no flags set there is nothing to clear, so the write is skipped.
    if (flags != 0) {
        flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() // remove LIGHT_STATUS_BAR from flags
        window.decorView.systemUiVisibility = flags
    }
    window.statusBarColor = resources.getColor(R.color.BLUE_A, null)
}

fun hideBottomNavigationView(activity: Activity) {
    val screenContent = (activity as? SecureReactActivity)
        ?.mainWithBottombarBinding
        ?.screenContent
        ?: return
    val bottomNavigationView = (activity as? SecureReactActivity)
        ?.mainWithBottombarBinding
        ?.bottomNavigation
        ?: return

    // Dropping the bottom padding lets the content fill the space the hidden bar used.
    screenContent.setPadding(0, 0, 0, 0)
    bottomNavigationView.visibility = View.GONE
}

/**
 * The binding comes from the activity argument, while the padding dimension is read from the
 * receiver's resources.
 */
fun Activity.showBottomNavigationView(activity: Activity) {
    val screenContent = (activity as? SecureReactActivity)
        ?.mainWithBottombarBinding
        ?.screenContent
        ?: return
    val bottomNavigationView = (activity as? SecureReactActivity)
        ?.mainWithBottombarBinding
        ?.bottomNavigation
        ?: return

    // Pads the content by the bar's height so the visible bar does not cover it.
    val bottomNavigationHeight = resources.getDimension(R.dimen.dimen_56dp).toInt()
    screenContent.setPadding(0, 0, 0, bottomNavigationHeight)
    bottomNavigationView.visibility = View.VISIBLE
}

fun setTransactionAnimation(transaction: FragmentTransaction, animationDirection: AnimationDirection) {
    // LEFT_IN sets the enter, exit, pop-enter and pop-exit animations. RIGHT_IN sets only enter
    // and exit, using the platform's slide-in-left and slide-out-right.
    if (animationDirection == AnimationDirection.LEFT_IN)
    {
        transaction.setCustomAnimations(
            R.anim.slide_in,
            R.anim.slide_out,
            android.R.anim.slide_in_left,
            android.R.anim.slide_out_right
        );
    } else {
        transaction.setCustomAnimations(
            android.R.anim.slide_in_left,
            android.R.anim.slide_out_right
        );
    }
}

fun hideKeyBoard(activity: Activity, view: View) {
    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
    // Uses the window token of the given view, so the view should belong to the window that shows
    // the keyboard. Flag 0 hides it without extra conditions.
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.isDarkThemeOn(): Boolean {
    // Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES, so both "not
    // night" and "undefined" give false.
    return resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
