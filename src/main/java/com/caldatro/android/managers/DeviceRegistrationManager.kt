/*
 * Registers this device with the backend and stores the id it returns. A background thread takes a
 * one-permit semaphore and fetches the Firebase Messaging token. On success it builds a
 * DeviceRequest from Build fields and sends it through DeviceRegistrationApi inside a coroutine.
 * The returned id is hashed into the encrypted preferences under DEVICE_ID. Each of the three
 * handled outcomes (API success, APIException, token failure) releases the permit, so a second
 * registerDevice waits until the first has reported. Unregistering deletes the Firebase
 * installation and token, then removes the stored id.
 */
package com.caldatro.android.managers

import android.os.Build
import android.util.Log
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.caldatro.android.APIException
import com.caldatro.android.BuildConfig
import com.caldatro.android.api.DeviceRegistrationApi
import com.caldatro.android.api.models.DeviceRequest
import com.caldatro.encryptedpreferences.EncryptedSharedPreferences
import java.io.IOException
import java.util.concurrent.Semaphore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal const val PLATFORM_NAME = "android"
const val DEVICE_ID = "deviceId"

class DeviceRegistrationManager(
    private val deviceRegistrationApi: DeviceRegistrationApi,
    private val sharedPreferences: EncryptedSharedPreferences
) {

    /**
     * Returns the hashed value written by storeDeviceId, or null before any registration and after
     * a completed unregisterDevice.
     */
    val deviceId: String?
        get() = sharedPreferences.getString(DEVICE_ID, null)

    /**
     * A single permit, so at most one registration runs between acquire and release at a time.
     */
    private val semaphore = Semaphore(1)

    /*
     * This reads the FCM registration token for this app, and then sends it
     * to the backend for this user, at the current device.
     */
    fun registerDevice(onSuccess: () -> Unit, onFail: (e: APIException) -> Unit) {
        // A plain thread is used because acquireUninterruptibly blocks, and this keeps the
        // caller's thread free.
        Thread {
            // Try and ensure that only one thread gets past this point at a time
            semaphore.acquireUninterruptibly()
            // The listeners run after this thread's body has returned, so the permit stays held
            // until a listener or the coroutine releases it.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { newToken ->
                    val name: String = Build.BRAND + " " + Build.MODEL
                    val osVersion: String = Build.VERSION.RELEASE
                    val info = DeviceRequest(
                        name,
                        PLATFORM_NAME,
                        newToken,
                        osVersion,
                        BuildConfig.VERSION_NAME
                    )

                    GlobalScope.launch {
                        try {
                            val response = deviceRegistrationApi.registerDevice(info)
                            // The id is stored before onSuccess runs, so a callback that reads
                            // deviceId sees the new value.
                            storeDeviceId(response.deviceId)
                            onSuccess()
                            semaphore.release()
                        } catch (e: APIException) {
                            onFail(e)
                            semaphore.release()
                        }
                    }
                }
                .addOnFailureListener {
                    // Wraps the token failure as an APIException with code 0 and a fixed
                    // error_code body, so callers handle it through the same onFail path as API
                    // errors.
                    onFail(APIException(0, "{\"error_code\":\"FAILURE_FETCHING_FIREBASE_TOKEN\"}",it))
                    semaphore.release()
                }
        }.start()
    }

    fun unregisterDevice() {
        GlobalScope.launch {
            try {
                // If an IOException is thrown, deleteDeviceId is skipped and the stored id
                // remains.
                FirebaseInstallations.getInstance().delete()
                FirebaseMessaging.getInstance().deleteToken()
                deleteDeviceId()
            } catch (e: IOException) {
                Log.e("FCMERROR", e.localizedMessage ?: "")
            }
        }
    }

    internal fun storeDeviceId(deviceId: String): Boolean {
        val editor = sharedPreferences.edit()

        // Only the hash of the server id is persisted, so deviceId returns the hash and not the
        // raw id; commit writes synchronously and its result is returned.
        val hashedId = EncryptedSharedPreferences.hash(deviceId)
        editor.putString(DEVICE_ID, hashedId)
        return editor.commit()
    }

    private fun deleteDeviceId(): Boolean {
        val editor = sharedPreferences.edit()
        editor.remove(DEVICE_ID)
        return editor.commit()
    }
}
