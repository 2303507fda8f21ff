package com.caldatro.android.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

/**
 * Values live only in this instance's map, so they are gone once the module is recreated with a
 * new React context.
 */
class MemoryStoreModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
        CoroutineScope {

    override val coroutineContext: CoroutineContext = Dispatchers.Default + Job()

    private val keyValues = mutableMapOf<String, String>()

    override fun getName(): String {
        return "MemoryStore"
    }

    @ReactMethod
    fun retrieveValue(key: String, promise: Promise) {
        // Each call runs as its own coroutine on the Default dispatcher, so reads and writes on
        // the shared map hold its lock.
        async {
            promise.resolve(synchronized(keyValues) { keyValues[key] })
        }
    }

    @ReactMethod
    fun storeValue(key: String, value: String, overwrite: Boolean, promise: Promise) {
        async {
            synchronized(keyValues) {
                // A missing key yields null, which resolves the promise with null on the JS side.
                val storedValue = keyValues[key]
                // An existing value is kept unless overwriting is requested
                if (!overwrite && storedValue != null) {
                    promise.resolve(storedValue)
                } else {
                    keyValues[key] = value
                    promise.resolve(value)
                }
            }
        }
    }
}
