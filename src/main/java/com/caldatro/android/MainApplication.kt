/*
 * Prepares the process at launch. onCreate first installs AppModule as AppComponent.instance, then
 * loads native libraries through SoLoader, starts Firebase and watches the process lifecycle to
 * keep AppStateHelper.isAppInForeground current. The React Native host runs without developer
 * support, on the Hermes engine, with the main package and ModulesReactPackage.
 */
package com.caldatro.android

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.caldatro.android.modules.ModulesReactPackage
import com.facebook.hermes.reactexecutor.HermesExecutorFactory
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptExecutorFactory
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.google.firebase.FirebaseApp

/**
 * Builds the app's dependencies and the React Native host, and tracks whether the process is in
 * the foreground.
 */
class MainApplication : Application(), ReactApplication {
    /**
     * The unlock screen while it is resumed; null otherwise.
     */
    var unlockActivity: UnlockActivity? = null

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false

        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), ModulesReactPackage())

        override fun getJavaScriptExecutorFactory(): JavaScriptExecutorFactory = HermesExecutorFactory()
    }

    override fun onCreate() {
        super.onCreate()
        // This is set before the other steps, so any code they trigger can read
        // AppComponent.instance.
        AppComponent.instance = AppModule(this)
        SoLoader.init(this, false)
        FirebaseApp.initializeApp(this)
        // ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP shortly
        // after the last one stops. The flag therefore follows the whole app rather than any
        // single screen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onAppForeground() {
                AppStateHelper.isAppInForeground = true
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onAppBackground() {
                AppStateHelper.isAppInForeground = false
            }
        })
    }
}
