package com.caldatro.android

import com.caldatro.android.databinding.MainWithBottombarBinding
import com.caldatro.android.navigation.NavigationOptions

/**
 * Screen for signed-in users: leaving it arms the app lock, and coming back after the lock fired
 * opens the unlock screen.
 */
open class SecureReactActivity : ReactActivity() {
    open val shouldShowNavigationBars = true

    /**
     * Set only by screens that use the bottom bar layout.
     */
    var mainWithBottombarBinding: MainWithBottombarBinding? = null

    override fun setupStartNavigationOptions(): NavigationOptions? {
        val navigationOptions = super.setupStartNavigationOptions()
        return if (shouldShowNavigationBars) navigationOptions else navigationOptions?.copy(hideNavigationBar = true)
    }

    override fun onPause() {
        super.onPause()
        if (AppComponent.instance.authManager.isAuthenticated()) {
            AppComponent.instance.lockManager.startLocking()
        }
    }

    override fun onResume() {
        super.onResume()
        if (AppComponent.instance.authManager.isAuthenticated() &&
            AppComponent.instance.lockManager.stopLocking() &&
            (application as MainApplication).unlockActivity == null
        ) {
            startLockedActivity(this)
        }
    }
}
