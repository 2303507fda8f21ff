/*
 * Opens or downloads a media item for JavaScript, choosing the path from its type and address.
 * Images open in ImagePreviewActivity and hyperlink or YouTube items in a Custom Tab, and both
 * resolve at once. Other files are downloaded when the address contains HTTPS_URI, or opened
 * locally otherwise, and those paths resolve only when the download manager runs the callback.
 * Every path except the link path calls lockManager.delayLock().
 */
package com.caldatro.android.modules

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.caldatro.android.constants.HTTPS_URI
import com.caldatro.android.managers.DownloadManager
import com.caldatro.android.managers.LockManager
import com.caldatro.android.media.FILE_NAME
import com.caldatro.android.media.ImagePreviewActivity
import com.caldatro.android.media.MEDIA_HYPERLINK
import com.caldatro.android.media.MEDIA_IMAGE
import com.caldatro.android.media.MEDIA_YOUTUBE
import com.caldatro.android.permissions.PermissionsManager
import com.caldatro.android.permissions.EXTERNAL_WRITE_REQUEST_CODE

class MediaModule(
    reactContext: ReactApplicationContext,
    private val downloadManager: DownloadManager,
    private val permissionsManager: PermissionsManager,
    private val lockManager: LockManager,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "Media"
    }

    @ReactMethod
    fun handleFile(fileUri: String, fileName: String, type: String, promise: Promise) {
        val uri = Uri.parse(fileUri)
        // Image and link types return early, so they never reach the download branches or the lock
        // delay at the end.
        when (type) {
            MEDIA_IMAGE -> {
                showMediaImage(uri, fileName)
                promise.resolve(true)
                return
            }

            MEDIA_HYPERLINK, MEDIA_YOUTUBE -> {
                showMediaLink(fileUri)
                promise.resolve(true)
                return
            }
        }
        // This callback is shared by the download, permission and local-open paths. The promise
        // resolves true only if it runs, and nothing here rejects it.
        val callback = {
            promise.resolve(true)
        }

        if (fileUri.contains(HTTPS_URI)) {
            // From Android 13 (TIRAMISU), the write permission is not checked. Earlier versions
            // download only if it is already granted, and otherwise request it first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || permissionsManager.hasPermission(
                    WRITE_EXTERNAL_STORAGE
                )
            ) {
                downloadManager.downloadCloudFile(uri, fileName, callback)
            } else {
                askPermission(uri, fileName, callback)
            }
        } else {
            downloadManager.openLocalFile(uri, fileName, callback)
        }
        // This runs for every file that is not an image or link, even while a permission request
        // is still waiting for an answer.
        lockManager.delayLock()
    }

    private fun showMediaLink(uri: String) {
        // A fresh CustomTabsModule on the same context is used only to reuse its tab styling and
        // its no-browser toast.
        CustomTabsModule(reactApplicationContext).openUrl(uri)
    }

    private fun showMediaImage(fileUri: Uri, fileName: String) {
        // The lock is delayed here because handleFile returns early for images and skips its own
        // delayLock call.
        lockManager.delayLock()
        val intent = Intent(reactApplicationContext, ImagePreviewActivity::class.java).apply {
            // The new-task flag is needed when starting from the application context. The read
            // grant lets the preview open the passed URI, and CLEAR_TOP closes activities above an
            // existing preview in its task.
            flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK or FLAG_GRANT_READ_URI_PERMISSION
            data = fileUri
            putExtra(FILE_NAME, fileName)
        }
        reactApplicationContext.startActivity(intent)
    }

    /**
     * Requests the storage permission, then downloads the file
     *
     */
    private fun askPermission(
        uri: Uri,
        fileName: String,
        onDownloadComplete: () -> Unit
    ) {
        // The completion callback is handed on as well, so the promise resolves only if the
        // permissions manager eventually runs it.
        permissionsManager.requestPermissionAndDownloadFile(
            uri, fileName, EXTERNAL_WRITE_REQUEST_CODE, WRITE_EXTERNAL_STORAGE,
            onDownloadComplete
        )
    }
}
