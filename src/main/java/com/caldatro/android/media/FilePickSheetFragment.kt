/*
 * A bottom sheet with five ways to pick or capture a file: documents, gallery, audio, photo
 * capture and video capture. A click stores the chosen pickerId and checks the matching
 * permission. If the permission is missing, it is requested, and the granted callback reopens the
 * same picker through openPicker. Otherwise the picker opens at once. The app lock is put off in
 * both cases, for longer once a picker is really opened. onActivityResult turns the returned Uri
 * into a FilePickResult through the file manager, hands it to onFilePick, then dismisses the
 * sheet, which in turn runs dismissHandler.
 */
package com.caldatro.android.media

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.caldatro.android.AppComponent
import com.caldatro.android.databinding.FilePickSheetFragmentBinding
import com.caldatro.android.permissions.EXTERNAL_WRITE_REQUEST_OPEN_FILE_PICK_CODE
import com.caldatro.core.setSafeOnClickListener

import java.io.IOException

/**
 * Intent extra key for the failure text that openCameraCapture attaches when it cannot create the
 * image file. onActivityResult reads it back for onFilePickException.
 */
const val RESULT_FAILED_EXTRA = "result_failed_extra"

/**
 * The five OPEN_* values are stored in pickerId, and openPicker switches on them to choose which
 * intent to launch.
 */
const val OPEN_DOCUMENT_PICKER = "DOCUMENT"

const val OPEN_GALLERY_PICKER = "GALLERY"

const val OPEN_CAMERA_PICKER = "CAMERA"

const val OPEN_AUDIO_PICKER = "AUDIO"

const val OPEN_VIDEO_PICKER = "VIDEO"

/**
 * Result code that openCameraCapture passes to onActivityResult itself on an IOException. It is
 * not expected from the camera app.
 */
const val RESULT_CODE_FAILED = 26

/**
 * Used by every launch except photo capture, video capture included. Results under this code take
 * their Uri from the returned intent's data.
 */
const val FILE_REQUEST_CODE = 24

/**
 * Photo capture results take their Uri from imageFileUri, because the camera writes into the file
 * that was handed to it.
 */
const val CAMERA_REQUEST_CODE = 25

val TYPES_DOCUMENT = arrayOf("text/*", "application/*")

const val TYPES_ALL = "*/*"

val TYPES_IMAGE_VIDEO = arrayOf("image/*", "video/*")

const val GALLERY_TYPE = "image/* video/*"

const val TYPE_AUDIO = "audio/*"

/**
 * Lock delay used once a picker is actually launched. While a permission prompt is pending,
 * delayLockApp falls back to its default of 30000L.
 */
const val DELAY_LOCK_TIME = 120000L

/**
 * dismissHandler runs from onDismiss, so it fires both when the user closes the sheet and after
 * every activity result.
 */
class FilePickSheetFragment(
    val dismissHandler: () -> Unit
) : BottomSheetDialogFragment(), OpenFilePickPermissionListener {

    private var binding: FilePickSheetFragmentBinding? = null
    /**
     * Receives each successful pick. The default does nothing, so the host must assign it before
     * the user picks.
     */
    var onFilePick: (filePickResult: FilePickResult) -> Unit = {}
    var onFilePickException: (exceptionMessage: String) -> Unit = {}
    /**
     * Assigned only in openCameraCapture, just before the camera is launched, and read when a
     * CAMERA_REQUEST_CODE result comes back OK.
     */
    private lateinit var imageFileUri: Uri
    /**
     * Set by each check method before any permission request, so onOpenFilePickPermissionGranted
     * knows which picker to open.
     */
    private lateinit var pickerId: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = FilePickSheetFragmentBinding.inflate(inflater, container, false)
        return binding?.root
    }

    @SuppressLint("InlinedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // From API 33 the document and gallery pickers both check READ_MEDIA_IMAGES. Below that,
        // null makes checkReadExternalStoragePermission fall back to READ_EXTERNAL_STORAGE.
        val documentPermission: String? = if (SDK_INT >= TIRAMISU)
            READ_MEDIA_IMAGES else null

        val audioPermission: String? = if (SDK_INT >= TIRAMISU)
            READ_MEDIA_AUDIO else null

        binding?.apply {
            tvDocumentsPicker.setSafeOnClickListener {
                checkReadExternalStoragePermission(OPEN_DOCUMENT_PICKER, documentPermission)
            }

            tvCameraPicker.setSafeOnClickListener {
                checkCameraPermission()
            }

            tvGalleryPicker.setSafeOnClickListener {
                checkReadExternalStoragePermission(OPEN_GALLERY_PICKER, documentPermission)
            }

            tvAudioPicker.setSafeOnClickListener {
                checkReadExternalStoragePermission(OPEN_AUDIO_PICKER, audioPermission)
            }

            tvVideoPicker.setSafeOnClickListener {
                checkVideoPermission()
            }
        }

    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        // Only the lower 16 bits hold the code this fragment passed in
        val requestCode = requestCode and 0xffff
        // Example: a raw code of 65560 masks to 24, so it takes this branch. A RESULT_OK with no
        // data Uri reports nothing, but the sheet is still dismissed below.
        if (requestCode == FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK)
            resultData?.data?.also { uri ->
                onFilePick(createPickResult(uri))
            }
        else if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK)
            onFilePick(createPickResult(imageFileUri))
        else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_CODE_FAILED) {
            onFilePickException(
                resultData?.getStringExtra(RESULT_FAILED_EXTRA) ?: ""
            )
        }

        // Runs for every result, including cancels and codes this fragment never sent.
        dismissDialog()
    }

    private fun openAudioPicker() {
        Intent(Intent.ACTION_GET_CONTENT).also {
            it.type = TYPE_AUDIO
            startActivityForResult(intent = it)
        }
    }

    private fun checkCameraPermission() {
        pickerId = OPEN_CAMERA_PICKER
        // Camera and video go through cameraManager with this fragment as listener, instead of
        // permissionsManager.
        val cameraManager = AppComponent.instance.cameraManager

        if (!cameraManager.hasPermission()) {
            cameraManager.askPermission(this)
            delayLockApp()
        } else {
            openCameraCapture()
            delayLockApp(delayTime = DELAY_LOCK_TIME)
        }
    }

    private fun checkVideoPermission() {
        pickerId = OPEN_VIDEO_PICKER
        val cameraManager = AppComponent.instance.cameraManager

        if (!cameraManager.hasPermission()) {
            cameraManager.askPermission(this)
            delayLockApp()
        } else {
            openVideoCapture()
            delayLockApp(delayTime = DELAY_LOCK_TIME)
        }
    }

    private fun checkReadExternalStoragePermission(
        pickerId: String,
        permission: String? = null
    ) {
        this.pickerId = pickerId
        val permissionsManager = AppComponent.instance.permissionsManager
        val requiredPermission = permission ?: READ_EXTERNAL_STORAGE

        // When the permission is missing, nothing opens now. The picker opens later from
        // onOpenFilePickPermissionGranted, using the pickerId stored above.
        if (!permissionsManager.hasPermission(requiredPermission)) {
            permissionsManager.requestPermissionOnOpeningFilePicker(
                requestCode = EXTERNAL_WRITE_REQUEST_OPEN_FILE_PICK_CODE, permission = requiredPermission, this
            )

            delayLockApp()
        } else {
            openPicker()
            delayLockApp(delayTime = DELAY_LOCK_TIME)
        }
    }

    private fun delayLockApp(delayTime: Long = 30000L) {
        AppComponent.instance.lockManager.delayLock(delayTime)
    }

    private fun openCameraCapture() {
        val context = context ?: return
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        try {
            val imageFile = AppComponent.instance.fileManager.createImageFile()
            // If no activity can handle image capture, nothing is launched, imageFileUri stays
            // unset and the sheet remains open.
            if (intent.resolveActivity(context.packageManager) != null) {
                imageFileUri = FileProvider.getUriForFile(
                    context, "com.caldatro.android.client.files", imageFile
                )

                intent.apply {
                    // These flags let the camera app write the photo into the FileProvider Uri
                    // given as EXTRA_OUTPUT.
                    flags =
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri)
                }

                startActivityForResult(intent, CAMERA_REQUEST_CODE)
            }
        } catch (e: IOException) {
            // The failure is reported through the same onActivityResult path as a real result, so
            // the sheet is dismissed here too.
            intent.putExtra(RESULT_FAILED_EXTRA, e.toString())
            onActivityResult(CAMERA_REQUEST_CODE, RESULT_CODE_FAILED, intent)
        }
    }

    private fun openDocumentPicker() {
        Intent(Intent.ACTION_OPEN_DOCUMENT).also {
            it.addCategory(Intent.CATEGORY_OPENABLE)
            it.type = TYPES_ALL
            it.putExtra(Intent.EXTRA_MIME_TYPES, TYPES_DOCUMENT)
            startActivityForResult(intent = it)
        }
    }

    private fun openGalleryPicker() {
        Intent(Intent.ACTION_GET_CONTENT).also {
            it.addCategory(Intent.CATEGORY_OPENABLE)
            it.type = GALLERY_TYPE
            it.putExtra(Intent.EXTRA_MIME_TYPES, TYPES_IMAGE_VIDEO)
            startActivityForResult(intent = it)
        }
    }

    private fun openVideoCapture() {
        startActivityForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
    }

    /**
     * Tags every launch except photo capture with FILE_REQUEST_CODE, so all their results share
     * one branch in onActivityResult.
     */
    private fun startActivityForResult(
        intent: Intent
    ) {
        startActivityForResult(intent, FILE_REQUEST_CODE)
    }

    private fun dismissDialog() {
        dialog?.dismiss()
    }

    private fun createPickResult(uri: Uri): FilePickResult {
        val mimeType = AppComponent.instance.fileManager.getMimeType(uri)
        val fileType = AppComponent.instance.fileManager.getType(uri)
        // Prefixes the current time in milliseconds, so a file named report.pdf picked at 12345
        // becomes 12345_report.pdf.
        val fileName = "${System.currentTimeMillis()}_" +
                AppComponent.instance.fileManager.getName(uri)
        val fileSize = AppComponent.instance.fileManager.getSize(uri)

        return FilePickResult(
            fileType, mimeType, fileName, fileSize, url = uri.toString()
        )
    }

    override fun onOpenFilePickPermissionGranted() {
        openPicker()
    }

    private fun openPicker() {
        // Any pickerId outside the five constants opens nothing.
        when (pickerId) {
            OPEN_GALLERY_PICKER -> openGalleryPicker()
            OPEN_DOCUMENT_PICKER -> openDocumentPicker()
            OPEN_CAMERA_PICKER -> openCameraCapture()
            OPEN_AUDIO_PICKER -> openAudioPicker()
            OPEN_VIDEO_PICKER -> openVideoCapture()
        }

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissHandler.invoke()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clears the binding so that no view references outlive the view. The click handlers read
        // it through binding?.
        binding = null
    }
}
