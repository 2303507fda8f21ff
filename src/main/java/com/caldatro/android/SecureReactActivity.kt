package com.caldatro.android

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.caldatro.android.databinding.MainWithBottombarBinding
import com.caldatro.android.navigation.NavigationOptions
import com.caldatro.android.permissions.POST_NOTIFICATIONS_CODE

/**
 * Screen for signed-in users: leaving it arms the app lock, and coming back after the lock fired
 * opens the unlock screen.
 */
open class SecureReactActivity : ReactActivity() {
    /**
     * A subclass that overrides this with false gets start options with hideNavigationBar set.
     */
    open val shouldShowNavigationBars = true

    /**
     * Set only by screens that use the bottom bar layout.
     */
    var mainWithBottombarBinding: MainWithBottombarBinding? = null

    override fun setupStartNavigationOptions(): NavigationOptions? {
        val navigationOptions = super.setupStartNavigationOptions()
        // Null options stay null. The copy changes only hideNavigationBar.
        return if (shouldShowNavigationBars) navigationOptions else navigationOptions?.copy(hideNavigationBar = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From Android 13 notifications show only once the user allows them.
        with(AppComponent.instance.permissionsManager) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                // Posted, so it follows onResume (whose stopLocking drops a delay) and covers the pause
                // that the question brings.
                Handler(mainLooper).post { AppComponent.instance.lockManager.delayLock() }
                // The user's answer comes back under POST_NOTIFICATIONS_CODE.
                requestPostNotificationsPermission(POST_NOTIFICATIONS_CODE, Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // A signed-out user has nothing to lock, so no lock is armed.
        if (AppComponent.instance.authManager.isAuthenticated()) {
            AppComponent.instance.lockManager.startLocking()
        }
    }

    override fun onResume() {
        super.onResume()
        // stopLocking runs only for a signed-in user, and it runs whether or not the unlock screen
        // is up. A resumed unlock screen keeps a second one from being started.
        if (AppComponent.instance.authManager.isAuthenticated() &&
            AppComponent.instance.lockManager.stopLocking() &&
            (application as MainApplication).unlockActivity == null
        ) {
            startLockedActivity(this)
        }
    }
}
