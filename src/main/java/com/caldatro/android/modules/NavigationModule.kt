/*
 * Exposes native navigation to JavaScript under the name "Navigation". Most methods act on
 * whichever React activity the activity manager from AppComponent.instance reports at call time.
 * They cover pushing, popping and closing fragments and modals, asking whether a screen is open,
 * and changing toolbar buttons and titles. Others launch activities and video conversations
 * through the application context. When there is no current activity, the activity-bound calls do
 * nothing, or resolve false or 0. Toolbar changes are posted to the UI thread, while pushes, pops
 * and dismissals run on the calling thread.
 */
package com.caldatro.android.modules

import android.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.caldatro.android.AppComponent
import com.caldatro.android.R
import com.caldatro.android.ReactFragment
import com.caldatro.android.navigation.toNavigationOptions
import com.caldatro.android.startCallingVideoConversation
import com.caldatro.android.startFingerprintSetupActivity
import com.caldatro.android.startFirstActivity
import com.caldatro.android.startReceivingVideoConversation

class NavigationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "Navigation"
    }

    /**
     * An open modal takes precedence: while one is showing, the new screen is pushed inside it
     * even if openModal is set. Otherwise openModal chooses between opening a modal and pushing a
     * fragment. The options are parsed before the activity is checked, so they are parsed even
     * when there is no activity.
     */
    @ReactMethod
    fun pushView(navigationOptionsMap: ReadableMap): Unit = with(AppComponent.instance.reactActivityManager) {
        currentReactActivity.let {
            val navigationOptions = navigationOptionsMap.toNavigationOptions()
            if (it?.modalFragment != null) {
                it.pushModalFragment(navigationOptions)
            } else if (navigationOptions.openModal) {
                it?.openModal(navigationOptions)
            } else {
                it?.pushFragment(navigationOptions)
            }
        }
    }

    /**
     * Only acts when a modal is showing. It dismisses the modal, then pushes the new screen onto
     * the activity's own stack. With no modal the call is ignored and the options map is never
     * parsed.
     */
    @ReactMethod
    fun closeAndPushView(navigationOptionsMap: ReadableMap) {
        with(AppComponent.instance.reactActivityManager) {
            val reactActivity = currentReactActivity
            if (reactActivity != null && reactActivity.modalFragment != null) {
                reactActivity.modalFragment!!.dismiss()
                reactActivity.pushFragment(navigationOptionsMap.toNavigationOptions())
            }
        }
    }

    @ReactMethod
    fun isReactVCScreenOpened(screenName: String, promise: Promise) {
        with(AppComponent.instance.reactActivityManager) {
            val reactActivity = currentReactActivity
            // With no activity, no fragment manager or no match, the promise resolves false below.
            if (reactActivity != null) {
                val fragmentManager = reactActivity.currentFragmentManager()
                if (fragmentManager != null) {
                    // A match resolves but does not break the loop; once the promise has settled,
                    // the resolve(false) below has no effect on the caller.
                    for (fragment in fragmentManager.fragments) {
                        // Fragments that are not ReactFragment carry no navigation options, so
                        // they can never match and are skipped.
                        val reactFragment = fragment as? ReactFragment
                        if (reactFragment == null) {
                            continue
                        } else {
                            val componentName = reactFragment.navigationOptions?.componentName
                            if (componentName == screenName) {
                                promise.resolve(true)
                            }
                        }
                    }
                }
            }
            promise.resolve(false)
        }
    }

    /**
     * Dismisses only the modal fragment, leaving the activity's own stack as it is. With no
     * activity or no modal it does nothing.
     */
    @ReactMethod
    fun closeModal() {
        with(AppComponent.instance.reactActivityManager) {
            val reactActivity = currentReactActivity
            if (reactActivity != null) {
                if (reactActivity.modalFragment != null) {
                    reactActivity.modalFragment!!.dismiss()
                }
            }
        }
    }

    @ReactMethod
    fun finishActivity() {
        with(AppComponent.instance.reactActivityManager) {
            currentReactActivity?.finish()
        }
    }

    /**
     * Compares screenName against the component names of the fragments in the current fragment
     * manager, like isReactVCScreenOpened. map is used only for its resolve side effect, and its
     * result is discarded.
     */
    @ReactMethod
    fun isScreenOpened(screenName: String, promise: Promise) = with(AppComponent.instance.reactActivityManager) {
        val fragments = currentReactActivity?.currentFragmentManager()?.fragments
        // With no current activity or fragment manager there is no fragment, and it resolves
        // false.
        fragments.orEmpty().filter { fragment ->
            val reactFragment = fragment as? ReactFragment
            reactFragment?.navigationOptions?.componentName != null
        }.map { fragment ->
            val reactFragment = fragment as? ReactFragment
            val componentName = reactFragment?.navigationOptions?.componentName
            // The filter above leaves only fragments with a non-null componentName, so toString
            // yields the name itself. For example, screenName "Home" resolves true when any
            // remaining fragment is named "Home".
            if (componentName.toString() == screenName) {
                promise.resolve(true)
            }
        }
        promise.resolve(false)
    }

    /**
     * Delegates matching by component name to the activity's backToFragment. It does nothing when
     * there is no current activity.
     */
    @ReactMethod
    fun popToView(componentName: String): Unit = with(AppComponent.instance.reactActivityManager) {
        currentReactActivity?.backToFragment(componentName)
    }

    /**
     * Passes no options and the flag true to startFirstActivity. This launch, and the launches
     * below it, use the application context rather than the current activity.
     */
    @ReactMethod
    fun startScreen() {
        startFirstActivity(reactApplicationContext, null, true)
    }

    @ReactMethod
    fun startFingerprintSetupScreen(navigationOptionsMap: ReadableMap) {
        startFingerprintSetupActivity(reactApplicationContext, navigationOptionsMap.toNavigationOptions())
    }

    @ReactMethod
    fun enableNextButton(enabled: Boolean) {
        // The activity is looked up when the posted block runs, so it may differ from the one that
        // was current when JavaScript made the call.
        UiThreadUtil.runOnUiThread {
            with(AppComponent.instance.reactActivityManager) {
                currentReactActivity?.setNextButtonEnabled(enabled)
            }
        }
    }

    @ReactMethod
    fun enableDoneButton(enabled: Boolean) {
        UiThreadUtil.runOnUiThread {
            with(AppComponent.instance.reactActivityManager) {
                currentReactActivity?.setDoneButtonEnabled(enabled)
            }
        }
    }

    /**
     * Forwards every argument unchanged. callerAvatar is the only one that may be null.
     */
    @ReactMethod
    fun openReceivingVideoConversation(videoConversationId: String,
                                       sessionId: String,
                                       token: String,
                                       apiKey: String,
                                       callerName: String,
                                       callerAvatar: String?) {
        startReceivingVideoConversation(reactApplicationContext, videoConversationId,
                sessionId,
                token,
                apiKey,
                callerName,
                callerAvatar)
    }

    @ReactMethod
    fun startCallingVideoConversation(videoConversationId: String,
                                      sessionId: String,
                                      token: String,
                                      apiKey: String,
                                      callerName: String) {

        // This call resolves to the imported top-level function rather than to this method. The
        // method takes five arguments, while the call passes six, with the context first.
        startCallingVideoConversation(reactApplicationContext, videoConversationId, sessionId, token, apiKey, callerName)
    }

    @ReactMethod
    fun closeVideoConversation(videoConversationId: String) {
        // Closing goes through the video call manager by conversation id and does not touch the
        // current activity.
        AppComponent.instance.videoCallManager.closeConversation(videoConversationId)
    }

    @ReactMethod
    fun setTitle(title: String, componentName: String) {
        UiThreadUtil.runOnUiThread {
            with(AppComponent.instance.reactActivityManager) {
                currentReactActivity?.setTitle(title, componentName)
            }
        }
    }

    @ReactMethod
    fun showBackButtonOnRoot(show: Boolean) {
        UiThreadUtil.runOnUiThread {
            with(AppComponent.instance.reactActivityManager) {
                currentReactActivity?.showBackButtonOnRoot(show)
            }
        }
    }

    /**
     * Reports the top of the top fragment's reactContent view, which is its position in pixels
     * relative to its parent. It resolves 0 when there is no activity, fragment, binding or view.
     */
    @ReactMethod
    fun getTopMargin(promise: Promise) {
        var topMargin = 0
        with(AppComponent.instance.reactActivityManager) {
            val reactFragment = currentReactActivity?.topReactFragment()
            reactFragment?.binding?.reactContent?.let {
                topMargin = it.top
            }
        }
        promise.resolve(topMargin)
    }

    @ReactMethod
    fun showUncaughtExceptionAlert() {
        AppComponent.instance.reactActivityManager.currentReactActivity?.also { activity ->
            // JS calls this on the native modules thread; the dialog is built on the UI thread.
            activity.runOnUiThread {
                // The check runs inside the posted block, so an activity that starts finishing
                // before the block runs gets no dialog. "Wait" only dismisses the dialog. "Close
                // app" calls finishAffinity, which finishes this activity and the activities below
                // it in the task that share its affinity.
                if (!activity.isFinishing) {
                    AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(R.string.exception_dialog_title)
                        .setMessage(R.string.exception_dialog_body)
                        .setPositiveButton(R.string.exception_dialog_wait) { dialog, _ -> dialog.dismiss() }
                        .setNegativeButton(R.string.exception_dialog_close_app) { _, _ -> ActivityCompat.finishAffinity(activity) }
                        .show()
                }
            }
        }
    }
}
