/*
 * Asks for one runtime permission at a time by starting PermissionActivity and listening for a
 * grant or deny broadcast. Each request method stores its request code and callback data in
 * fields, and then startPermissionActivity registers this receiver and launches the activity.
 * onReceive unregisters the receiver and passes control to the granted or denied handler. The
 * fields are shared, so a new request replaces the code and callbacks of the one still pending.
 */
package com.caldatro.android.permissions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import com.caldatro.android.managers.DownloadManager
import com.caldatro.android.media.OpenFilePickPermissionListener

class PermissionsManager (
    private val context: Context,
    private val downloadManager: DownloadManager
): BroadcastReceiver() {
    /**
     * onPermissionsGranted reads this to choose what to do next. A value of 0 or
     * POST_NOTIFICATIONS_CODE matches no branch, so a grant does nothing.
     */
    private var permissionRequestCode = 0
    /**
     * Set only by requestPermissionAndDownloadFile. A grant under EXTERNAL_WRITE_REQUEST_CODE
     * force-unwraps this and fileName, so both must be non-null for that code.
     */
    private var downloadUri: Uri? = null
    private var fileName: String? = null
    /**
     * Set only by requestPermissionOnOpeningFilePicker and read on a camera or file-pick grant, so
     * that method must run before such a grant arrives.
     */
    private lateinit var openFilePickPermissionListener: OpenFilePickPermissionListener

    private var onDownloadComplete: () -> Unit = {}

    /**
     * Holds the callback from the last requestPostNotificationsPermission call and runs on any
     * denial, whatever request is pending.
     */
    private var onPermissionDenied: () -> Unit = {}

    // region Utils
    fun hasPermission(permission: String): Boolean {
        // Reads the current grant state and never prompts the user.
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }
    // endregion


    // region Request Permissions
    fun requestPermissionAndDownloadFile(
        downloadUri: Uri?,
        fileName: String?,
        requestCode: Int,
        permission: String,
        onDownloadComplete: () -> Unit = {}
    ) {
        permissionRequestCode = requestCode
        this.downloadUri = downloadUri
        this.fileName = fileName
        this.onDownloadComplete = onDownloadComplete
        startPermissionActivity(requestCode, permission)
    }

    fun requestPermissionOnOpeningFilePicker(
        requestCode: Int,
        permission: String,
        openFilePickPermissionListener: OpenFilePickPermissionListener
    ) {
        permissionRequestCode = requestCode
        this.openFilePickPermissionListener = openFilePickPermissionListener
        startPermissionActivity(requestCode, permission)
    }

    fun requestPostNotificationsPermission(
        requestCode: Int,
        permission: String,
        onPermissionDenied: () -> Unit = {}
    ) {
        permissionRequestCode = requestCode
        this.onPermissionDenied = onPermissionDenied
        startPermissionActivity(requestCode, permission)
    }
    // endregion

    // region Broadcast Receiver and Callback Methods
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_PERMISSION_GRANTED -> {
                // Unregistering first means each registration handles one result, and every
                // request registers again.
                unregisterReceiver(context)
                onPermissionsGranted()
            }

            ACTION_PERMISSION_DENIED -> {
                unregisterReceiver(context)
                onPermissionsDenied()
            }
        }
    }

    private fun onPermissionsGranted() {
        when (permissionRequestCode) {
            EXTERNAL_WRITE_REQUEST_CODE -> {
                downloadManager.downloadCloudFile(downloadUri!!, fileName!!, onDownloadComplete)
            }

            CAMERA_REQUEST_CODE -> {
                openFilePickPermissionListener.onOpenFilePickPermissionGranted()
            }

            EXTERNAL_WRITE_REQUEST_OPEN_FILE_PICK_CODE -> {
                openFilePickPermissionListener.onOpenFilePickPermissionGranted()
            }
        }
    }

    private fun onPermissionsDenied() {
        onPermissionDenied()
    }
    // endregion

    private fun unregisterReceiver(context: Context) {
        context.unregisterReceiver(this)
    }

    private fun startPermissionActivity(requestCode: Int, permission: String) {
        // The receiver is registered before the activity starts, so the result broadcast is not
        // missed.
        val intentFilter = IntentFilter()
        val permissionActivityIntent = Intent(context, PermissionActivity::class.java)
        intentFilter.apply {
            addAction(ACTION_PERMISSION_GRANTED)
            addAction(ACTION_PERMISSION_DENIED)
        }
        permissionActivityIntent.apply {
            // The single permission is sent as a one-element array.
            putExtra(KEY_PERMISSION, arrayOf(permission))
            putExtra(KEY_REQUEST_CODE, requestCode)
            // Needed because context may not be an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // RECEIVER_NOT_EXPORTED exists from API 33 and limits the receiver to broadcasts from this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, intentFilter)
        }
        context.startActivity(permissionActivityIntent)
    }
}
