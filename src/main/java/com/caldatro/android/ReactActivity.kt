/*
 * Hosts a stack of React Native screens, each held in a fragment inside R.id.screen_content, and
 * connects the shared ReactInstanceManager to the activity's pause, resume and destroy events,
 * back presses, activity results and menu key. onCreate reads NavigationOptions from the intent
 * and installs a root ReactFragment. Navigation calls (pushFragment, backToFragment, openModal,
 * pushModalFragment) are posted to the UI thread, then change the fragment back stack or the open
 * modal. rootNavigationOptions and rootFragment track the current root, and a replaced root clears
 * the back stack. While modalFragment is set, topReactFragment and the title and button helpers
 * work on the modal's child fragments instead of the activity's.
 */
package com.caldatro.android

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.react.ReactInstanceManager
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.caldatro.android.databinding.MainBinding
import com.caldatro.android.media.FilePickResult
import com.caldatro.android.media.FilePickSheetFragment
import com.caldatro.android.modal.ModalFragment
import com.caldatro.android.navigation.NavigationOptions
import com.caldatro.android.ui.AnimationDirection
import com.caldatro.android.ui.setTransactionAnimation

open class ReactActivity : AppCompatActivity(), DefaultHardwareBackBtnHandler, PermissionAwareActivity {

    /**
     * Set by setupContentView, so a subclass that overrides it must still assign this before
     * anything reads it.
     */
    lateinit var binding: MainBinding
    private var mReactInstanceManager: ReactInstanceManager? = null
    private var appLifecycleListener: LifecycleListener? = null
    private var mPermissionListener: PermissionListener? = null
    /**
     * Back presses closer together than this are dropped by isBackClickRecent.
     */
    private var backClickDebounceInterval = 1000 // milliseconds
    /**
     * Time of the last accepted back press in SystemClock.elapsedRealtime milliseconds; it starts
     * at 0, so the first press after boot's first second is always accepted.
     */
    private var lastBackClickTime: Long = 0
    /**
     * Assigned in onCreate before createReactFragment reads it, and replaced when pushFragment
     * installs a new root; ReactFragment compares its own component name with this one to decide
     * on the up arrow.
     */
    internal lateinit var rootNavigationOptions: NavigationOptions
    /**
     * When non-null, currentFragmentManager returns this modal's child fragment manager, so the
     * top-fragment helpers act inside the modal.
     */
    var modalFragment: ModalFragment? = null
    private lateinit var rootFragment: ReactFragment
    /**
     * Holds at most one file-pick sheet; showFilePicker reuses it while it is set.
     */
    internal var filePickSheetFragment: FilePickSheetFragment? = null

    /**
     * Read from the intent in onCreate; it skips the slide animation in finish and makes
     * ReactFragment show the up arrow even on the root component.
     */
    internal var forceBackButton = false

    /**
     * Override this method if your request behavior needs some extra props on the first screen.
     */
    open fun putExtraProps(initialProps: Bundle) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE stops screenshots and screen recording of this window and blanks it on
        // non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Life cycle listener
        if (appLifecycleListener == null) {
            // The observer is created once for this instance, added to the process-wide lifecycle,
            // and removed again in onDestroy.
            appLifecycleListener = LifecycleListener(window)
            ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleListener!!)
        }

        // Setup content view
        setupContentView()


        // One manager from the application's React Native host; every ReactFragment starts its
        // root view on this same instance.
        mReactInstanceManager = (application as MainApplication).reactNativeHost.reactInstanceManager
        forceBackButton = intent?.extras?.getBoolean(EXTRA_FORCE_BACK_BUTTON) == true
        // Must run before createReactFragment, which reads rootNavigationOptions; missing options
        // abort creation with an exception.
        val rootNavigationOptions = this.setupStartNavigationOptions()
        if (rootNavigationOptions != null) {
            this.rootNavigationOptions = rootNavigationOptions
        } else {
            throw Exception("Expected React Navigation Options but none found")
        }
        this.createReactFragment()
        AppComponent.instance.reactActivityManager.currentReactActivity = this
    }

    /**
     * Override this method to retrieve parcelable React Navigation Options if use a custom view layout.
     */
    open fun setupStartNavigationOptions(): NavigationOptions? {
        // Returns null when the intent has no extras or lacks this key, and onCreate then throws.
        return this.intent.extras?.getParcelable(EXTRA_REACT_NAVIGATION_OPTIONS)
    }

    /**
     * Override this method to use a custom content view.
     */
    open fun setupContentView() {
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    /**
     * Override this method if your custom view uses a subclass of the ReactFragment.
     */
    open fun createReactFragment() {
        // The component name doubles as the fragment tag and, for pushed screens, as the back
        // stack entry name.
        rootFragment = ReactFragment.newInstance(rootNavigationOptions)
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.screen_content,
                rootFragment,
                rootNavigationOptions.componentName
            )
            .commit()
        // Pops any back stack entries so nothing remains stacked above the new root.
        clearBackStack()
    }

    fun pushFragment(toNavigationOptions: NavigationOptions) {
        // Callers may run off the main thread; runOnUiThread runs the block at once when already
        // on it, otherwise posts it.
        this.runOnUiThread {
            // Check if destroyed
            if (supportFragmentManager.isDestroyed) return@runOnUiThread

            /**
             * Only allow one root fragment, except when the toNavigationOptions has forDetailArea option enabled.
             */
            if (toNavigationOptions.replaceRoot && !toNavigationOptions.forDetailArea) {
                // Replace Root Fragment
                val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
                // Root options are replaced first so the new fragment and later up-arrow checks in
                // ReactFragment use them.
                rootNavigationOptions = toNavigationOptions
                rootFragment = ReactFragment.newInstance(rootNavigationOptions)
                // Clear the back stack because we are going to set a new root.
                transaction.disallowAddToBackStack()
                // Runs before the replace is committed, so every pushed screen is popped and the
                // new root sits alone. For example, replaceRoot=true with forDetailArea=true still
                // takes the push path below.
                clearBackStack()
                transaction.replace(
                    R.id.screen_content,
                    rootFragment, rootNavigationOptions.componentName
                ).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
                // Runs the commit now, so topReactFragment finds the new root as soon as this
                // block returns.
                supportFragmentManager.executePendingTransactions()
            } else {
                // Add new Fragment
                addFragment(toNavigationOptions, AnimationDirection.LEFT_IN)
            }
        }
    }

    /**
     * Adds the new screen over the current ones instead of replacing them, so lower screens stay
     * alive; the entry is named by componentName so backToFragment can pop to it. It must run on
     * the UI thread because it calls executePendingTransactions.
     */
    fun addFragment(toNavigationOptions: NavigationOptions, animationDirection: AnimationDirection) {
        // Check if destroyed
        if (supportFragmentManager.isDestroyed) return

        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        // Options with showTabBar false get a DetailReactFragment; all others get a plain
        // ReactFragment.
        val reactFragment = if (!toNavigationOptions.showTabBar)
            DetailReactFragment.newInstance(toNavigationOptions)
        else
            ReactFragment.newInstance(toNavigationOptions)
        if (toNavigationOptions.animated) {
            setTransactionAnimation(transaction, animationDirection)
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        }
        transaction
            .add(
                R.id.screen_content,
                reactFragment, toNavigationOptions.componentName
            )
            .addToBackStack(toNavigationOptions.componentName)
            .commit()
        supportFragmentManager.executePendingTransactions()
    }

    fun backToFragment(componentName: String) {
        this.runOnUiThread {
            // With more than one entry, flag 0 pops everything above the most recent entry with
            // this name and keeps that entry. For example, stack [A, B, C] with "A" leaves [A].
            // With one entry or none, only the top entry is popped.
            if (supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStack(componentName, 0)
            } else {
                supportFragmentManager.popBackStack()
            }
        }
    }

    fun pushModalFragment(toNavigationOptions: NavigationOptions) {
        this.runOnUiThread {
            // Does nothing when no modal is open; otherwise the new page is appended to the
            // modal's pager and shown.
            if (modalFragment != null) {
                val reactFragment = ReactFragment.newInstance(toNavigationOptions)
                modalFragment!!.adapter.addFragment(reactFragment)
                modalFragment!!.nextViewPagerFragment()
            }
        }
    }

    private fun clearBackStack() {
        // popBackStackImmediate throws once the state is saved, so clearing is skipped then.
        if (!supportFragmentManager.isStateSaved) {
            // A null name with the inclusive flag pops every entry, so only the root stays.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * React Native calls this when JS did not handle back. Pushed screens are popped normally. At
     * the root, a filter screen is opened from the right if one is configured; otherwise nothing
     * happens and the activity stays.
     */
    override fun invokeDefaultOnBackPressed() {
        if (supportFragmentManager.backStackEntryCount != 0) {
            super.onBackPressed()
        } else {
            // This means that there aren't more fragments in the stack
            rootNavigationOptions.showFilterButton?.let {
                addFragment(it, AnimationDirection.RIGHT_IN)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        val currentContext = mReactInstanceManager?.currentReactContext
        val currentActivity = currentContext?.currentActivity
        // Only pause the host when the current React activity is this one
        if (currentActivity == this) {
            mReactInstanceManager?.onHostPause(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reclaims the "current activity" slot and the host role, with this activity also acting
        // as the back-button handler.
        AppComponent.instance.reactActivityManager.currentReactActivity = this
        mReactInstanceManager?.onHostResume(this, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (appLifecycleListener != null) {
            // Detaches the process-wide observer added in onCreate, so it does not outlive this
            // activity.
            ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleListener!!)
        }
        mReactInstanceManager?.onHostDestroy(this)
    }

    override fun onBackPressed() {
        // ReactInstanceManager.onBackPressed returns Unit, so super.onBackPressed runs only when
        // there is no manager.
        if (isBackClickRecent()) return // Prevent double touch
        mReactInstanceManager?.onBackPressed() ?: super.onBackPressed()
    }

    override fun finish() {
        // Forced-back activities close with the default transition; all others slide out to the
        // right.
        if (!forceBackButton) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }
        super.finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The menu key opens React Native's developer options dialog.
        if (keyCode == KeyEvent.KEYCODE_MENU && mReactInstanceManager != null) {
            mReactInstanceManager?.showDevOptionsDialog()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val isKeyDown = event.action == KeyEvent.ACTION_DOWN
        return when (keyCode) {
            // Menu key events are sent straight to onKeyDown or onKeyUp instead of the normal
            // dispatch; other keys go through the normal dispatch.
            KeyEvent.KEYCODE_MENU -> { // we need to manually create this event
                if (isKeyDown) {
                    onKeyDown(keyCode, event)
                } else {
                    onKeyUp(keyCode, event)
                }
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

    fun setNextButtonEnabled(enabled: Boolean) {
        val reactFragment = topReactFragment()
        // Does nothing when the top fragment has no next button, which is set only when its
        // options include showNextButton.
        reactFragment?.nextButton?.isEnabled = enabled
    }

    fun setDoneButtonEnabled(enabled: Boolean) {
        val reactFragment = topReactFragment()
        reactFragment?.updateDoneButton(enabled)
    }

    fun setTitle(title: String, componentName: String? = null) {
        val reactFragment = topReactFragment()
        // A component name, when given, must match the top fragment. For example, "Inbox" while
        // "Settings" is on top is ignored, and a null name always applies.
        if (componentName != null && reactFragment?.navigationOptions?.componentName != componentName) return
        reactFragment?.setTitle(title)
    }

    fun currentFragmentManager(): FragmentManager {
        // The open modal's child manager takes priority over the activity's manager.
        return modalFragment?.childFragmentManager ?: supportFragmentManager
    }

    fun showBackButtonOnRoot(show: Boolean) {
        // Only applies while the current manager has no pushed screens, so the top fragment is a
        // root.
        if (currentFragmentManager().backStackEntryCount == 0) {
            topReactFragment()?.showBackButtonOnRoot(show)
        }
    }

    /**
     * Override this method if you have a custom React Fragment and need to fetch it.
     */
    open fun topReactFragment(): ReactFragment? {
        // Searches from the end of the fragment list, so the most recently added ReactFragment
        // wins.
        val fragment = currentFragmentManager().fragments.reversed().firstOrNull { it is ReactFragment }
        return if (fragment != null ) fragment as ReactFragment else null
    }

    fun showFilePicker(
        handleFilePick: (FilePickResult) -> Unit,
        handleFilePickException: (String?) -> Unit
    ) {
        // apply binds only to the new instance. When a sheet is already held, the elvis returns it
        // untouched: its handlers aren't replaced and show isn't called again. The constructor
        // lambda clears the field, allowing a later call to build a new sheet.
        filePickSheetFragment = filePickSheetFragment ?: FilePickSheetFragment {
            filePickSheetFragment = null
        }.apply {
            onFilePick = handleFilePick
            onFilePickException = handleFilePickException
            show(supportFragmentManager, tag)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // The sheet sees the result before React Native does.
        filePickSheetFragment?.onActivityResult(requestCode, resultCode, resultData)
        mReactInstanceManager?.onActivityResult(this, requestCode, resultCode, resultData)
    }

    fun openModal(navigationOptions: NavigationOptions) {
        this.runOnUiThread {
            // The dialog is shown under a fixed tag and stored, which redirects
            // currentFragmentManager to its children.
            ModalFragment.newInstance(navigationOptions).also {
                it.show(supportFragmentManager, ModalFragment.MODAL_FRAGMENT_TAG)
                it.setStyle(DialogFragment.STYLE_NORMAL, R.style.BaseBottomSheetDialog)
                modalFragment = it
            }
        }
    }

    override fun requestPermissions(
        permissions: Array<String>?,
        requestCode: Int,
        listener: PermissionListener
    ) {
        // Only one listener is held, so a newer request replaces an older listener.
        mPermissionListener = listener
        requestPermissions(permissions!!, requestCode)
        AppComponent.instance.lockManager.delayLock()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The listener receives one result and is then cleared; results with no listener go only
        // to super.
        if (mPermissionListener != null) {
            mPermissionListener!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
            mPermissionListener = null
        }
    }

    fun setReactPropertiesOnTopFragment(bundleHandler: (Bundle) -> Unit) {
        val topReactFragment = topReactFragment()
        // Without a top fragment, the handler edits a throwaway Bundle. Reassigning appProperties
        // hands the edited props to the running React root.
        val appProperties = topReactFragment?.mReactRootView?.appProperties ?: Bundle()
        bundleHandler(appProperties)
        topReactFragment()?.mReactRootView?.appProperties = appProperties
    }

    // Bundle arguments
    companion object {
        /**
         * Intent extra keys read in onCreate and setupStartNavigationOptions.
         */
        const val EXTRA_REACT_NAVIGATION_OPTIONS = "extra_react_navigation_options"
        const val EXTRA_FORCE_BACK_BUTTON = "extra_force_react_button"
    }

    private fun isBackClickRecent(): Boolean {
        // Dropped presses do not move the window. For example, a press accepted at 5000 ms drops
        // one at 5600 (600 < 1000) and accepts one at 6100, which becomes the new mark.
        return if (SystemClock.elapsedRealtime() - lastBackClickTime < backClickDebounceInterval) {
            // It is way too fast
            true
        } else {
            lastBackClickTime = SystemClock.elapsedRealtime()
            false
        }
    }
}
