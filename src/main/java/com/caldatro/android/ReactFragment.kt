package com.caldatro.android

/**
 * Menu item IDs for the fragment's toolbar actions.
 */
private const val DONE_ID = 1
private const val LOCK_ID = 2
private const val CALL_ID = 3
private const val LOGOUT_ID = 4

const val NAVIGATION_OPTIONS = "rootNavigationOptions"
