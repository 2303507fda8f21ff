/*
 * Gives JavaScript a module named WriteLock. Its lock resolves the promise at once with null, and
 * its unlock does nothing, so callers never wait.
 */
package com.caldatro.android.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class WriteLockModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "WriteLock"

    @ReactMethod
    fun lock(promise: Promise) {
        promise.resolve(null)
    }

    @ReactMethod
    fun unlock() {
    }
}
