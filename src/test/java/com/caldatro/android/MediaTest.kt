/*
 * Robolectric tests of file and image handling. MediaModule.handleFile previews images, opens
 * links and local files, and enqueues authenticated downloads. Completion broadcasts produce one
 * toast per known download. ImagePreviewActivity loads with the bearer token, finds local images
 * through MediaStore and offers a download only for remote URLs. Answers from PermissionActivity
 * resume the download or the picker, or run the denial callback.
 */
package com.caldatro.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.ContentValues
import android.net.Uri
import android.view.View
import com.bumptech.glide.R as GlideR
import android.os.Looper
import android.provider.MediaStore
import androidx.appcompat.view.menu.MenuBuilder
import com.bumptech.glide.load.model.GlideUrl
import com.caldatro.android.media.ImagePreviewActivity
import com.caldatro.android.media.OpenFilePickPermissionListener
import com.caldatro.android.modules.MediaModule
import com.caldatro.android.permissions.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import android.app.DownloadManager as SystemDownloadManager

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * The newest request is the one at index requestCount - 1.
     */
    private fun lastDownload(): Uri {
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as SystemDownloadManager)
        return shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri
    }

    /**
     * Returns the Result without waiting on it.
     */
    private fun handle(uri: String, name: String, type: String) =
        Result().also { module<MediaModule>().handleFile(uri, name, type, it.promise) }

    @Test
    fun handleFilePreviewsImagesOpensLinksDownloadsAndOpensLocalFiles() {
        AppComponent.instance.authManager.storeAuthTokens("r", "token1")
        // The image type opens the preview with the file name as an extra and the URI as data.
        assertEquals(true, handle("content://media/1", "cat.jpg", "image").value)
        val preview = shadowOf(app).nextStartedActivity
        assertEquals(ImagePreviewActivity::class.java.name, preview.component?.className)
        assertEquals("cat.jpg" to "content://media/1", preview.getStringExtra("file_name") to preview.dataString)
        handle("https://youtu.be/x", "video", "youtube")
        assertEquals("https://youtu.be/x", shadowOf(app).nextStartedActivity.dataString)
        // From Android 13 the download needs no storage permission.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        // Storage permission is denied, yet the https file is enqueued with a Bearer header built
        // from the stored access token.
        handle("https://backend.example/files/1", "report.pdf", "file")
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as SystemDownloadManager)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse("https://backend.example/files/1"), request.uri)
        assertTrue(request.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer token1" })
        val toasts = ShadowToast.shownToastCount()
        // Sends completion for an unknown ID (99) and twice for the real one. Only one toast
        // appears, so the unknown ID and the repeat show none.
        listOf(99L, downloads.requestCount - 1L, downloads.requestCount - 1L).forEach { id ->
            app.sendBroadcast(Intent(SystemDownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(SystemDownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(true, handle("content://files.example/report.pdf", "report.pdf", "file").value)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        // With checkActivities on, an intent that no activity can handle fails. handleFile then
        // shows a toast naming the file and still resolves true.
        shadowOf(app).checkActivities(true)
        assertEquals(true, handle("content://files.example/report.pdf", "report.pdf", "file").value)
        assertEquals(app.getString(R.string.activity_not_found_exception_view_attachment, "report.pdf"), ShadowToast.getTextOfLatestToast())
    }

    private fun preview(uri: String, name: String): ActivityController<ImagePreviewActivity> {
        val intent = Intent(app, ImagePreviewActivity::class.java).setData(Uri.parse(uri)).putExtra("file_name", name)
        return Robolectric.buildActivity(ImagePreviewActivity::class.java, intent).setup()
    }

    @Test
    fun imagePreviewLoadsWithTokenFindsLocalImageAndOffersDownloadOnlyForHttps() {
        AppComponent.instance.authManager.storeAuthTokens("r", "token2")
        val url = AppComponent.instance.imageManager.getAuthenticatedImage("https://backend.example/img/1") as GlideUrl
        assertEquals("Bearer token2", url.headers["Authorization"])
        val remote = preview("https://backend.example/img/1", "img.png").get()
        // The first menu item of the https preview enqueues a download of that image URL.
        val menu = MenuBuilder(remote)
        remote.onCreateOptionsMenu(menu)
        remote.onOptionsItemSelected(menu.getItem(0))
        assertEquals(Uri.parse("https://backend.example/img/1"), lastDownload())
        val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "local.png") }
        val stored = app.contentResolver.insert(MediaStore.Images.Media.getContentUri("external"), values)
        val local = preview("local.png", "local.png").get()
        val view = local.findViewById<View>(R.id.photoView)
        // The name local.png is matched to the MediaStore row with that display name. The test
        // polls for up to about 2 seconds for Glide's request, then reads its private model field
        // to compare URIs.
        repeat(200) { if (view.getTag(GlideR.id.glide_custom_view_target_tag) == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        val request = view.getTag(GlideR.id.glide_custom_view_target_tag)!!
        assertEquals(stored, request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request))
        local.onCreateOptionsMenu(menu)
        // After the local preview builds its menu into the same MenuBuilder, it holds no items.
        assertEquals(0, menu.size())
        // Destroys a new preview right after creation and runs the looper for about 500 ms, so a
        // load that finishes after destroy must not throw.
        Robolectric.buildActivity(ImagePreviewActivity::class.java, local.intent).create().destroy()
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun permissionAnswerResumesDownloadOrPickerAndDenialRunsCallback() {
        val permissions = AppComponent.instance.permissionsManager
        // Expects PermissionActivity next and runs it. It answers the recorded request with 0
        // (granted) or -1 (denied) and returns the permissions asked for.
        fun answer(granted: Boolean): List<String> {
            val asked = shadowOf(app).nextStartedActivity
            assertEquals(PermissionActivity::class.java.name, asked.component?.className)
            val activity = Robolectric.buildActivity(PermissionActivity::class.java, asked).setup().get()
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (granted) 0 else -1))
            shadowOf(Looper.getMainLooper()).idle()
            return request.requestedPermissions.toList()
        }
        ScreenSupport.start(SecureReactActivityWithBottomBar::class.java)
        // Opening the secure bottom-bar screen asks for POST_NOTIFICATIONS first.
        assertEquals(listOf(POST_NOTIFICATIONS), answer(true))
        permissions.requestPermissionAndDownloadFile(Uri.parse("https://backend.example/files/2"), "b.pdf", 123, WRITE_EXTERNAL_STORAGE)
        answer(true)
        assertEquals(Uri.parse("https://backend.example/files/2"), lastDownload())
        var picked = 0
        permissions.requestPermissionOnOpeningFilePicker(456, "android.permission.CAMERA", object : OpenFilePickPermissionListener {
            override fun onOpenFilePickPermissionGranted() { picked++ }
        })
        answer(true)
        assertEquals(1, picked)
        var denied = false
        permissions.requestPostNotificationsPermission(111, "android.permission.POST_NOTIFICATIONS") { denied = true }
        answer(false)
        assertTrue(denied)
        // The denial runs the notification callback, and the picker listener is not called again.
        assertEquals(1, picked)
    }
}
