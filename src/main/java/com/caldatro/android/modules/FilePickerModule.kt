/*
 * Lets JavaScript pick a file through the app's own activity. pickFile hands two callbacks to the
 * activity's picker on the UI thread. The first resolves the promise with a one-element array of
 * maps, and the second rejects it with FILE_PICK_EXCEPTION.
 */
package com.caldatro.android.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.caldatro.android.ReactActivity
import com.caldatro.android.modules.responses.toWritableNativeMap

class FilePickerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "FilePicker"
    }

    @ReactMethod
    fun pickFile(anchor: Int, promise: Promise) {
        // Without one of the app's screens there is no sheet to show, and the pick is rejected.
        val activity = currentActivity as? ReactActivity
            ?: return promise.reject(FILE_PICK_EXCEPTION, "No screen to pick a file on")
        // The picker is shown from the UI thread, and the promise settles later, when the activity
        // calls one of the two callbacks.
        activity.runOnUiThread {
            activity.showFilePicker({
                // The picked file is always wrapped in an array holding exactly one map.
                val nativeArray = WritableNativeArray()
                nativeArray.pushMap(it.toWritableNativeMap())
                promise.resolve(nativeArray)
            }, {
                promise.reject(FILE_PICK_EXCEPTION, it)
            })
        }
    }
}
