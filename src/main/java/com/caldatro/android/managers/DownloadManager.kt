/*
 * Opens local attachments in another app and downloads remote ones through the system download
 * service. Each download carries the Accept header and a bearer token from AuthManager, and is
 * saved to the public Downloads folder under the attachment name. A receiver registered for that
 * download waits for its completion broadcast, then shows a toast and calls the callback.
 * openLocalFile instead launches an ACTION_VIEW intent that grants the target app read access.
 */
package com.caldatro.android.managers

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import com.caldatro.android.R
import com.caldatro.android.constants.HEADER_ACCEPT
import com.caldatro.android.constants.HEADER_ACCEPT_VALUE
import com.caldatro.android.constants.HEADER_AUTHORIZATION

class DownloadManager(val context: Context, private val authManager: AuthManager) {

    /**
     * This class shadows the platform class name, so the system service is referred to by its
     * fully qualified type.
     */
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager

    fun openLocalFile(uri: Uri, filename: String, onFinished: () -> Unit) {
        // NEW_TASK lets startActivity work from a non-Activity context, and
        // GRANT_READ_URI_PERMISSION lets the viewer read a content uri. The MIME type comes from
        // the content resolver and may be null.
        val target = Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            setDataAndType(uri, context.contentResolver.getType(uri))
        }
        try {
            context.startActivity(target)
        } catch (e: ActivityNotFoundException) {
            // When no app can handle the intent, a toast naming the file is shown instead;
            // onFinished runs in both cases.
            Toast.makeText(
                context,
                context.resources.getString(
                    R.string.activity_not_found_exception_view_attachment,
                    filename
                ),
                Toast.LENGTH_SHORT
            ).show()
        }

        onFinished()
    }

    fun downloadCloudFile(downloadUri: Uri, attachmentName: String, onDownloadComplete: () -> Unit) {

        val request = getRequest(downloadUri, attachmentName)

        // The id returned by enqueue is what the receiver below compares against the broadcast's
        // extra.
        val downloadId = downloadManager.enqueue(request)

        // This receiver hears every finished download system-wide; it acts on this one only and
        // then unregisters itself.
        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts for other downloads, or ones without the extra (read as -1), return
                // here and leave the receiver registered.
                if (intent?.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
                // Unregisters through the manager's own context, which is the one the receiver was
                // registered on, rather than the context passed to onReceive.
                this@DownloadManager.context.unregisterReceiver(this)
                Toast.makeText(
                    context,
                    context!!.resources.getString(R.string.download_completed, attachmentName),
                    Toast.LENGTH_LONG
                ).show()
                onDownloadComplete()
            }
        }

        // Legacy for api < 33
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                onComplete,
                IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
            return
        }

        // On API 33 and later a receiver must declare whether it is exported.
        context.registerReceiver(
            onComplete,
            IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED
        )
    }

    private fun getRequest(
        downloadUri: Uri,
        attachmentName: String
    ): android.app.DownloadManager.Request {
        // The access token is read once here, when the download is queued, and the download uses
        // that value. The notification stays visible while the download runs and after it
        // completes.
        return android.app.DownloadManager.Request(downloadUri)
            .addRequestHeader(HEADER_ACCEPT, HEADER_ACCEPT_VALUE)
            .addRequestHeader(
                HEADER_AUTHORIZATION,
                "Bearer ${authManager.getAccessToken()}"
            )
            .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                attachmentName
            )
    }
}
