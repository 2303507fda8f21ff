/*
 * Shows one image full screen and offers a download action when the image is remote. Remote
 * images, whose URI string contains HTTPS_URI, are handed to Glide through the image manager's
 * authenticated loader. Other images are found in MediaStore by display name on a background
 * dispatcher and then loaded on the main thread. The activity is its own coroutine scope, tied to
 * a job that is cancelled in onDestroy. On pause and resume it works with the auth and lock
 * managers to start locking or bring up the lock screen.
 */
package com.caldatro.android.media

import android.Manifest
import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.caldatro.android.AppComponent
import com.caldatro.android.MainApplication
import com.caldatro.android.R
import com.caldatro.android.constants.HTTPS_URI
import com.caldatro.android.databinding.ImagePreviewActivityBinding
import com.caldatro.android.permissions.EXTERNAL_WRITE_REQUEST_CODE
import com.caldatro.android.startLockedActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Activity that allows image preview  */
class ImagePreviewActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Collaborators are taken from the shared AppComponent instance when the activity object is
     * constructed.
     */
    private val imageManager = AppComponent.instance.imageManager

    private val downloadManager = AppComponent.instance.downloadManager

    private val permissionsManager = AppComponent.instance.permissionsManager

    /**
     * Read lazily so the intent is only read after the activity is attached. When the intent has
     * no data, no image is loaded.
     */
    private val viewUri: Uri? by lazy {
        intent.data
    }

    /**
     * This value is used as the toolbar title, the MediaStore display name to match, and the
     * preferred download name. The toolbar is only set up when the value is present.
     */
    private val fileName: String? by lazy {
        intent.getStringExtra(FILE_NAME)
    }

    private lateinit var binding: ImagePreviewActivityBinding
    private var job: Job = Job()

    /**
     * Coroutines launched here start on the main thread and are children of job, so one cancel
     * stops them all.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ImagePreviewActivityBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        viewUri?.let {
            showImage(it)
        }

        fileName?.let {
            setupToolbar(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Any authenticated user leaving the screen starts locking.
        if (AppComponent.instance.authManager.isAuthenticated()) {
            AppComponent.instance.lockManager.startLocking()
        }
    }

    override fun onResume() {
        if (AppComponent.instance.authManager.isAuthenticated() &&
            AppComponent.instance.lockManager.stopLocking()
        ) {
            // When stopLocking returns true and no unlock activity is recorded, super.onResume
            // runs first. Then onPause starts locking again, the lock screen is opened, and the
            // final super.onResume is skipped.
            if ((application as MainApplication).unlockActivity == null) {
                super.onResume()
                onPause()
                startLockedActivity(this)
                return
            }
        }
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A local image lookup still running ends with the screen, before it reaches Glide.
        job.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is cleared first so that rebuilding it never adds a second download item.
        menu.clear()

        // Only remote URIs get the action. For example, a local content URI leaves the menu empty.
        val showDownload: Boolean = viewUri?.toString()?.contains(HTTPS_URI) ?: false
        if (showDownload) {
            menu.add(
                Menu.NONE, DOWNLOAD_ID, Menu.NONE,
                resources.getString(R.string.download_button_description)
            )?.run {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                icon = ResourcesCompat.getDrawable(resources, R.drawable.download_icon, null)
            }
        }

        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            DOWNLOAD_ID -> {
                viewUri?.let { uri ->
                    val name = uri.lastPathSegment ?: "unnamed"
                    // The extra name wins. Otherwise the URI's last path segment is used, or
                    // "unnamed" when the URI has no path.
                    val filename = fileName ?: name

                    // Below Android 13, writing to shared storage needs this permission. Without
                    // it, the permissions manager requests it and is given the URI and name for
                    // the download.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !permissionsManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        askPermission(uri, filename)
                    } else {
                        // Nothing runs after completion, so the callback is empty.
                        downloadFile(uri, filename) {
                        }
                    }
                }
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(menuItem)
            }
        }
    }

    private fun setupToolbar(title: String) {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            // The up arrow is hidden when this activity is the root of its task.
            setDisplayHomeAsUpEnabled(!isTaskRoot())
        }

        binding.toolbar.title = title
        binding.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.WHITE))
    }

    private fun downloadFile(
        fileUri: Uri,
        name: String,
        onDownloadComplete: () -> Unit
    ) {
        downloadManager.downloadCloudFile(fileUri, name, onDownloadComplete)
    }

    private fun showImage(fileUri: Uri) {
        if (fileUri.toString().contains(HTTPS_URI)) {
            Glide.with(this)
                .load(imageManager.getAuthenticatedImage(fileUri.toString()))
                .into(binding.photoView)
        } else {
            // Load local image
            launch {
                // The lookup switches to the IO dispatcher. Glide is called after it returns, back
                // on the main thread.
                val imageUri = getLocalUriImage(fileName.toString())
                Glide.with(this@ImagePreviewActivity)
                    .load(imageUri)
                    .into(binding.photoView)
            }
        }
    }

    private suspend fun getLocalUriImage(filename: String): Uri? {
        return withContext(Dispatchers.IO) {
            // From Android 10 the external volume is named explicitly, while older versions use
            // the fixed external content URI.
            val contentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            // Rows are matched by exact display name, with the name bound as an argument rather
            // than joined into the selection text.
            contentResolver.query(
                contentUri,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME),
                MediaStore.Images.Media.DISPLAY_NAME + " = ?",
                arrayOf(filename),
                null
            )?.use { cursor ->
                if (cursor.count > 0) {
                    // When several images share the name, only the first row is used. Column 0 is
                    // _ID because of the projection order.
                    cursor.moveToFirst()
                    val id = cursor.getLong(0)
                    // The row id is appended to the collection URI, so id 42 gives the collection
                    // URI ending in /42.
                    ContentUris.withAppendedId(contentUri, id)
                } else {
                    // A null cursor also makes the whole function return null.
                    null
                }
            }
        }
    }

    private fun askPermission(uri: Uri, filename: String) {
        permissionsManager.requestPermissionAndDownloadFile(
            uri, filename, EXTERNAL_WRITE_REQUEST_CODE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}

/**
 * This is the menu item id of the download action, matched in onOptionsItemSelected.
 */
private const val DOWNLOAD_ID = 4
