/*
 * Exposes sign-in, token, PIN and lock operations to React Native JavaScript under the module name
 * Auth; every method but lockApp and reset answers through a Promise. The work is handed to
 * AuthManager, PinCodeManager, LockManager, AuthenticatedApi or the AppComponent singleton.
 * Network-bound calls run in GlobalScope coroutines, so the bridge call returns at once and the
 * promise settles later from a background thread. storeCredentials requires a new encryption key,
 * stored tokens and a stored PIN before it registers the device and unlocks the app.
 */
package com.caldatro.android.modules

import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.caldatro.android.APIOfflineException
import com.caldatro.android.AppComponent
import com.caldatro.android.JsException
import com.caldatro.android.api.AuthenticatedApi
import com.caldatro.android.managers.AuthManager
import com.caldatro.android.managers.LockManager
import com.caldatro.android.managers.PinCodeManager
import com.caldatro.android.managers.PinCodeResult
import com.caldatro.android.services.BackgroundFetchService
import com.caldatro.android.startGuestActivity
import java.net.ConnectException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AuthModule(
    reactContext: ReactApplicationContext,
    val authManager: AuthManager,
    val pinCodeManager: PinCodeManager,
    val lockManager: LockManager,
    val authenticatedApi: AuthenticatedApi
) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript reaches this module by the string returned here, so changing it renames the
     * module for every caller.
     */
    override fun getName(): String {
        return "Auth"
    }

    @ReactMethod
    fun requestAccessToken(code: String, promise: Promise) {
        // Launching in GlobalScope ties the request to no screen or module lifetime; the promise
        // is settled from whichever worker thread finishes it.
        GlobalScope.launch {
            try {
                val response = authManager.requestAccessToken(code)
                val data = WritableNativeMap()
                data.putString("accessToken", response.accessToken)
                data.putString("refreshToken", response.refreshToken)
                promise.resolve(data)
            } catch (e: JsException) {
                // JsException keeps its own code and message, while the two network exceptions
                // below are both mapped to the single offline code. The specific catches must stay
                // above the Exception catch, which would otherwise take them.
                promise.reject(e.code, e.message)
            } catch (e: ConnectException) {
                promise.reject(APIOfflineException.code, APIOfflineException.message)
            } catch (e: UnknownHostException) {
                promise.reject(APIOfflineException.code, APIOfflineException.message)
            } catch (e: Exception) {
                // Any other failure reaches JavaScript only as UnknownException, so its original
                // message and type are dropped.
                promise.reject("UnknownException", "")
            }
        }
    }

    @ReactMethod
    fun authenticate(email: String, password: String, promise: Promise) {
        GlobalScope.launch {
            try {
                authManager.authenticate(email, password)
                promise.resolve(true)
            } catch (e: JsException) {
                promise.reject(e.code, e.message)
            } catch (e: Exception) {
                promise.reject("UnknownException", "{}")
            }
        }
    }

    @ReactMethod
    fun isLocked(promise: Promise) {
        promise.resolve(lockManager.locked)
    }

    @ReactMethod
    fun isAuthenticated(promise: Promise) {
        promise.resolve(authManager.isAuthenticated())
    }

    @ReactMethod
    fun storeCredentials(refreshToken: String, accessToken: String, pinCode: String, promise: Promise) {
        // step 1: create a new encryption key
        authManager.createNewEncryptionKey()
        // save tokens
        val tokenStored = authManager.storeAuthTokens(refreshToken, accessToken)
        // store pin code
        val pinStored = pinCodeManager.storePinCode(pinCode)
        // On a failed store this resolves false and resets, and neither registers the device
        // nor starts the service.
        if (!pinStored || !tokenStored) {
            // Passing true makes the reset show the logged-out alert before false is returned.
            reset(true)
            promise.resolve(false)
            return
        }
        // step 2: register the device with the api
        AppComponent.instance.deviceManager.registerDevice(
            {
                // step 3: unlock the app
                lockManager.unlock()
                // The promise resolves only after registration succeeds and the lock is lifted; a
                // failed registration rejects with the error's code, message and cause instead.
                promise.resolve(true)
            },
            {
                promise.reject(it.code, it.message, it.cause)
            }
        )
        // start the background service
        val serviceIntent = Intent(AppComponent.instance.context, BackgroundFetchService::class.java)
        // This runs straight after registerDevice is called, without waiting for either of its
        // callbacks.
        AppComponent.instance.context.startService(serviceIntent)
    }

    @ReactMethod
    fun getAccessToken(promise: Promise) {
        promise.resolve(authManager.getAccessToken())
    }

    @ReactMethod
    fun getEncryptionKey(promise: Promise) {
        val key = WritableNativeArray()
        var encryptionKey: ByteArray? = AppComponent.instance.authManager.getEncryptionKey()

        // When no key is stored yet, one is created here, so a read can also write a new key.
        if (encryptionKey == null) {
            encryptionKey = AppComponent.instance.authManager.createNewEncryptionKey();
        }

        encryptionKey?.let {
            for (i in it.indices)
                // Each byte becomes a signed Int, so JavaScript receives values from -128 to 127;
                // a byte of 0xFF arrives as -1.
                key.pushInt(it[i].toInt())
        }
        promise.resolve(key)
    }

    @ReactMethod
    fun lockApp() {
        AppComponent.instance.authManager.lockApp(reactApplicationContext)
    }

    @ReactMethod
    fun reset(showLoggedOutAlert: Boolean) {
        AppComponent.instance.authManager.reset(showLoggedOutAlert)
    }

    @ReactMethod
    fun checkPinCode(providedPin: String, promise: Promise) {
        // JavaScript receives true on success, 0 after the final failure, or the remaining tries
        // as a number, so callers must handle both a boolean and a number.
        when (val result = pinCodeManager.checkPinCode(providedPin)) {
            is PinCodeResult.Success -> {
                // Finishing the current activity's task closes the PIN screen that hosted the
                // check.
                currentActivity?.finishAndRemoveTask()
                promise.resolve(true)
            }
            is PinCodeResult.Failed -> {
                reset(true)
                // After a final failure the stored credentials are reset with the alert, and the
                // guest flow is started before the promise resolves.
                startGuestActivity(reactApplicationContext, true)
                promise.resolve(0)
            }
            is PinCodeResult.RetryAllowed -> promise.resolve(result.triesLeft)
        }
    }

    @ReactMethod
    fun generateSsoUrl(redirect: String, promise: Promise) {
        try {
            // Exceptions thrown inside the coroutine reach this handler, not the surrounding
            // catch, which only covers failures while launching.
            val handler = CoroutineExceptionHandler { _, exception -> promise.reject(exception) }

            GlobalScope.launch(handler) {
                val url = authenticatedApi.generateSsoUrl(redirect)
                promise.resolve(url)
            }
        } catch (error: Throwable) {
            promise.reject(error)
        }
    }

    @ReactMethod
    fun generatePermissionsUrl(promise: Promise) {
        try {
            // Unlike the SSO call, this runs synchronously on the calling bridge thread with no
            // coroutine.
            val url = authenticatedApi.generatePermissionsUrl()
            promise.resolve(url)
        } catch (error: Throwable) {
            promise.reject(error)
        }
    }
}
