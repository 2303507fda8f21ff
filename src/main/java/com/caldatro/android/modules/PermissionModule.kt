/*
 * Lets JavaScript ask, through the module named Permission, for the internet, camera, record-audio
 * and vibrate permissions, and answers with a promise that resolves true only when every one is
 * granted. The request method stores the promise in a field and passes this module to the activity
 * as the listener. The activity's result callback then resolves that stored promise.
 */
package com.caldatro.android.modules

import android.Manifest
import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

class PermissionModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), PermissionListener {

    /**
     * Each request sets this and the result callback reads it, so a callback that comes before any
     * request throws. A second request made before the first result arrives replaces it.
     */
    private lateinit var permissionPromise: Promise
    private val videoConversationRequestCode = 2444
    private val videoConversationPermissions = arrayOf(
        Manifest.permission.INTERNET,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.VIBRATE,
    )

    @ReactMethod
    fun checkVideoConversationPermissions(promise: Promise) {
        // The current activity must implement PermissionAwareActivity for the request to be made.
        val activity = reactContext.currentActivity as PermissionAwareActivity
        permissionPromise = promise
        activity.requestPermissions(
            videoConversationPermissions,
            videoConversationRequestCode,
            this,
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?,
    ): Boolean {
        // When the results are null, the promise is not resolved.
        grantResults?.let {
            when (requestCode) {
                videoConversationRequestCode -> {
                    handlePermissionResult(it)
                }
                else -> {
                    permissionPromise.resolve(false)
                }
            }
        }
        return false
    }

    // Resolves false if any requested permission was denied
    private fun handlePermissionResult(grantResults: IntArray) {
        // An empty array, as when the request was interrupted, resolves false too.
        if (grantResults.isEmpty() || PackageManager.PERMISSION_DENIED in grantResults) {
            permissionPromise.resolve(false)
        } else {
            permissionPromise.resolve(true)
        }
    }

    override fun getName(): String = "Permission"
}
