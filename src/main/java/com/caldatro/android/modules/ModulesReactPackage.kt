/*
 * Registers the app's native modules with React Native. The package contributes no view managers.
 * Each call to createNativeModules builds a new set of module objects, and the services needed by
 * those that take them are read from AppComponent.instance at that moment.
 */
package com.caldatro.android.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.caldatro.android.AppComponent

class ModulesReactPackage : ReactPackage {

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
            emptyList()

    /**
     * Module objects are created fresh on every call, so state held inside a module, such as the
     * map in MemoryStoreModule, lasts only as long as that instance. The lock manager and
     * authenticated API are read here for more than one module.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
                ApiModule(reactContext, AppComponent.instance.guestApi, AppComponent.instance.authenticatedApi),
                AuthModule(reactContext,
                        AppComponent.instance.authManager,
                        AppComponent.instance.pinCodeManager,
                        AppComponent.instance.lockManager,
                        AppComponent.instance.authenticatedApi),
                BiometricsModule(reactContext, AppComponent.instance.sharedPreferences),
                CustomTabsModule(reactContext),
                FilePickerModule(reactContext),
                InfoModule(reactContext),
                MailModule(reactContext),
                MatomoModule(reactContext, AppComponent.instance.matomoManager),
                MediaModule(reactContext,
                        AppComponent.instance.downloadManager,
                        AppComponent.instance.permissionsManager,
                        AppComponent.instance.lockManager),
                MemoryStoreModule(reactContext),
                NavigationModule(reactContext),
                WriteLockModule(reactContext),
                PermissionModule(reactContext)
        )
    }
}
