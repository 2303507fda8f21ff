/*
 * Robolectric tests of the file-pick bottom sheet opened by FilePickerModule. Each picker first
 * sends its permission through PermissionActivity and then starts its own intent. The tests feed
 * activity results back to check the maps that resolve the promise: type, content type, length and
 * URL. They also check that a failed capture rejects the promise.
 */
package com.caldatro.android

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.core.content.FileProvider
import com.caldatro.android.media.FilePickSheetFragment
import com.caldatro.android.media.RESULT_CODE_FAILED
import com.caldatro.android.media.RESULT_FAILED_EXTRA
import com.caldatro.android.modules.FILE_PICK_EXCEPTION
import com.caldatro.android.modules.FilePickerModule
import com.caldatro.android.permissions.PermissionActivity
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.caldatro.android.ScreenSupport.idle
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FilePickTest {
    /**
     * A new ReactActivity on the threads screen is started for each test instance.
     */
    private val activity = ScreenSupport.start(ReactActivity::class.java, START_THREADS).get()

    /**
     * Calls pickFile with the Result's promise and runs the looper. Exactly one
     * FilePickSheetFragment must then be attached, otherwise single() throws.
     */
    private fun pick(): Pair<Result, FilePickSheetFragment> {
        val result = Result()
        module<FilePickerModule>(activity).pickFile(0, result.promise)
        idle()
        return result to activity.supportFragmentManager.fragments.filterIsInstance<FilePickSheetFragment>().single()
    }

    private fun tap(sheet: FilePickSheetFragment, id: Int) {
        // Moves the clock 2 seconds ahead before each click, so consecutive taps in a test are
        // spaced apart in time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        sheet.requireView().findViewById<TextView>(id).performClick()
        idle()
    }

    @Test
    fun pickersAskPermissionThroughPermissionActivityThenOpenTheirIntents() {
        // Registers a handler for ACTION_IMAGE_CAPTURE so that the image capture intent can be
        // resolved.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val sheet = pick().second
        val expected = listOf(
            Triple(R.id.tv_documents_picker, READ_MEDIA_IMAGES, Intent.ACTION_OPEN_DOCUMENT),
            Triple(R.id.tv_gallery_picker, READ_MEDIA_IMAGES, Intent.ACTION_GET_CONTENT),
            Triple(R.id.tv_audio_picker, READ_MEDIA_AUDIO, Intent.ACTION_GET_CONTENT),
            Triple(R.id.tv_camera_picker, CAMERA, MediaStore.ACTION_IMAGE_CAPTURE),
            Triple(R.id.tv_video_picker, CAMERA, MediaStore.ACTION_VIDEO_CAPTURE))
        for ((view, permission, action) in expected) {
            // Denying the permission first makes each tap go through PermissionActivity. The test
            // builds that activity from the recorded intent, checks that it asks for just that
            // permission, grants it, reports the grant and expects the picker's intent.
            shadowOf(app).denyPermissions(permission)
            tap(sheet, view)
            val request = shadowOf(app).nextStartedActivity
            assertEquals(PermissionActivity::class.java.name, request.component?.className)
            val permissionActivity = Robolectric.buildActivity(PermissionActivity::class.java, request).setup().get()
            assertEquals(permission, shadowOf(permissionActivity).lastRequestedPermission.requestedPermissions.single())
            shadowOf(app).grantPermissions(permission)
            permissionActivity.onRequestPermissionsResult(0, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
            idle()
            assertEquals(action, shadowOf(activity).nextStartedActivityForResult.intent.action)
        }
        tap(sheet, R.id.tv_audio_picker)
        assertEquals("audio/*", shadowOf(activity).nextStartedActivityForResult.intent.type)
    }

    @Test
    fun pickedDocumentAndCaptureResolveTheirMapAndFailedCaptureRejects() {
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, CAMERA)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        // A 5-byte file is shared through the app's FileProvider authority.
        val file = File(app.filesDir, "pics/report.pdf").apply { parentFile!!.mkdirs(); writeText("12345") }
        val document = FileProvider.getUriForFile(app, "com.caldatro.android.client.files", file)
        var (result, sheet) = pick()
        tap(sheet, R.id.tv_documents_picker)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Returning RESULT_OK with the document URI resolves an array whose first map has type
        // pdf, length 5 and that URL. Its name only has to end in _report.pdf.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(document))
        idle()
        val map = (result.await().value as ReadableArray).getMap(0)!!
        assertEquals(listOf("pdf", "application/pdf", 5, document.toString()),
            listOf(map.getString("type"), map.getString("contentType"), map.getInt("contentLength"), map.getString("url")))
        assertTrue(map.getString("name")!!.endsWith("_report.pdf"))
        pick().let { result = it.first; sheet = it.second }
        tap(sheet, R.id.tv_camera_picker)
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        // The capture intent carries EXTRA_OUTPUT. The test writes 7 bytes to filesDir/pics under
        // that URI's last segment, and the map reports image/jpeg, 7 bytes and the output URI.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(app.filesDir, "pics/" + output.lastPathSegment).writeBytes(ByteArray(7))
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        val photo = (result.await().value as ReadableArray).getMap(0)!!
        assertEquals(listOf("image/jpeg", 7, output.toString()), listOf(photo.getString("contentType"), photo.getInt("contentLength"), photo.getString("url")))
        pick().let { result = it.first; sheet = it.second }
        tap(sheet, R.id.tv_camera_picker)
        // A RESULT_CODE_FAILED reply with a failure message rejects the promise with
        // FILE_PICK_EXCEPTION.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_CODE_FAILED,
            Intent().putExtra(RESULT_FAILED_EXTRA, "no space"))
        idle()
        assertEquals(FILE_PICK_EXCEPTION, result.await().code)
    }
}
