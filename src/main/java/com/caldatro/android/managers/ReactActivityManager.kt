/*
 * Holds a nullable reference to the current ReactActivity, with no synchronization.
 */
package com.caldatro.android.managers

import com.caldatro.android.ReactActivity

class ReactActivityManager {

    var currentReactActivity: ReactActivity? = null
}
