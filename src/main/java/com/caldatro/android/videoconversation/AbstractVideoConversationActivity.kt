/*
 * Hosts one video call. It reads the call's id, role, API key, session id and token from intent
 * extras, creates a Session, then adds a receiving or an initiating call fragment. On the client
 * side, internet, camera, microphone and vibrate permissions must be granted first. If any is
 * denied, a dialog either sends the user to the app settings, with a re-check in onResume on
 * return, or declines the session and finishes the task. The activity is its own call listener,
 * and back navigation does nothing.
 */
package com.caldatro.android.videoconversation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caldatro.android.videoconversation.openTok.Session
import com.caldatro.android.videoconversation.openTok.VideoConversationListener

/**
 * Request code that onRequestPermissionsResult checks to pick out this activity's own permission
 * request.
 */
private const val VIDEO_CONVERSATION_REQUEST_CODE = 789

abstract class AbstractVideoConversationActivity: AppCompatActivity(), VideoConversationListener {
    private var extras: Bundle? = null
    private var videoConversationFragment: AbstractVideoConversationFragment? = null
    var session: Session? = null
    var videoConversationId: String? = null
    /**
     * These defaults are replaced in onCreate, which throws instead if an extra is missing.
     */
    private var token: String = ""
    private var isClient: Boolean = false
    private var apiKey: String = ""
    private var sessionID: String = ""
    /**
     * Set when the settings screen is opened from the denial dialog, so that the next onResume
     * re-checks permissions once.
     */
    private var hasSettingsBeenOpen = false
    companion object {
        const val EXTRA_VIDEO_CONVERSATION_ID = "extra_video_conversation_id"
        const val EXTRA_IS_CLIENT = "extra_is_client"
        const val EXTRA_API_KEY = "extra_api_key"
        const val EXTRA_SESSION_ID = "extra_session_id"
        const val EXTRA_TOKEN = "extra_token"
        const val EXTRA_CALLER_NAME = "extra_caller_name"
        const val EXTRA_CALLER_AVATAR = "extra_caller_avatar"
    }

    /**
     * Order matters: onRequestPermissionsResult reads a denied index 1 as camera and index 2 as
     * microphone.
     */
    private val permissions = arrayOf(
        Manifest.permission.INTERNET,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.VIBRATE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        extras = intent?.extras
        // A missing string extra makes onCreate throw. An absent isClient reads as false rather
        // than throwing, because getBoolean defaults to false.
        videoConversationId = extras?.getString(EXTRA_VIDEO_CONVERSATION_ID)
            ?: throw Exception("Missing video conversation id")
        isClient = extras?.getBoolean(EXTRA_IS_CLIENT)
            ?: throw Exception("Missing isClient boolean")
        apiKey = extras?.getString(EXTRA_API_KEY)
            ?: throw Exception("Missing API key")
        sessionID = extras?.getString(EXTRA_SESSION_ID)
            ?: throw Exception("Missing Session ID")
        token = extras?.getString(EXTRA_TOKEN)
            ?: throw Exception("Missing Token")

        // The session is created before either branch, so declineSession can use it even if the
        // call UI never starts.
        session = Session(this, apiKey, sessionID, isClient, this)

        // Only the client side is gated on permissions. The other side builds the call UI at once.
        if (isClient) {
            checkPermissionsOrInitVideoConversation()
        } else {
            initVideoConversation()
        }

        window.statusBarColor = ContextCompat.getColor(this, R.color.BLACK)
    }

    override fun onResume() {
        super.onResume()

        // Runs once after the user returns from the settings screen, since permissions may have
        // been granted there.
        if (hasSettingsBeenOpen) {
            checkPermissionsOrInitVideoConversation()
            hasSettingsBeenOpen = false
        }
    }

    private fun checkPermissionsOrInitVideoConversation() {
        if (checkPermissions()) {
            initVideoConversation()
        } else {
            requestPermissions(permissions, VIDEO_CONVERSATION_REQUEST_CODE)
        }
    }

    private fun initVideoConversation() {
        // A fragment restored after the activity was recreated stays the call's only fragment.
        (supportFragmentManager.findFragmentById(R.id.content) as? AbstractVideoConversationFragment)?.let {
            videoConversationFragment = it.apply { setListener(this@AbstractVideoConversationActivity) }
            return
        }
        // The caller name is only needed when a new fragment is built, and its absence throws.
        extras?.let { bundle ->
            val callerName = bundle.getString(EXTRA_CALLER_NAME) ?: throw Exception("Missing caller name")

            val ft = supportFragmentManager.beginTransaction()
            videoConversationFragment = if (isClient) {
                ReceivingVideoConversationFragment.newInstance(token, callerName, this)
            } else {
                InitiatingVideoConversationFragment.newInstance(token, callerName, this)
            }
            videoConversationFragment?.let { fragment -> ft.add(R.id.content, fragment) }
            ft.commit()
        }
    }

    /**
     * Ends the call through the fragment, and does nothing if no fragment has been set yet.
     */
    fun closeVideoConversation() {
        videoConversationFragment?.disconnectFromSession()
    }

    /**
     * True only when every listed permission is granted. It stops at the first one that is not.
     */
    private fun checkPermissions(): Boolean {
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode != VIDEO_CONVERSATION_REQUEST_CODE)
            return

        val indicesOfDeniedPermissions = ArrayList<Int>()
        // An interrupted request delivers no results; a permission without a result counts as
        // denied.
        for (i in this.permissions.indices) {
            if (grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED)
                indicesOfDeniedPermissions.add(i)
        }

        // A camera denial takes precedence over a microphone denial in the dialog text. Other
        // denials leave the media type blank.
        val deniedPermissionMediaType = when {
            indicesOfDeniedPermissions.contains(1) -> getString(R.string.dialog_camera_mediaType)
            indicesOfDeniedPermissions.contains(2) -> getString(R.string.dialog_microphone_mediaType)
            else -> ""
        }

        if (indicesOfDeniedPermissions.isEmpty()) {
            // With everything granted, the call UI starts 100 ms later on the main thread rather
            // than inside this callback.
            Handler(Looper.getMainLooper()).postDelayed(
                { initVideoConversation() },
                100
            )
        } else  {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.dialog_title, deniedPermissionMediaType))
            builder.setMessage(getString(R.string.dialog_message, deniedPermissionMediaType))
                .setPositiveButton(R.string.dialog_settings_button) { dialog, _ ->
                    dialog.dismiss()
                    // Ends the call before leaving for the settings screen. hasSettingsBeenOpen
                    // makes onResume retry on return.
                    onCallEnded()
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    hasSettingsBeenOpen = true
                }
                .setNeutralButton(R.string.dialog_neutral_button) { dialog, _ ->
                    onCallEnded()
                    // Declines the session, notifies local receivers with FINISH_EVENT_ACTION, and
                    // then closes the whole task.
                    declineSession()
                    dialog.dismiss()
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(
                        FINISH_EVENT_ACTION))
                    finishAndRemoveTask()
                }
                .setCancelable(false)
            // The dialog was made non-cancelable, so the user must pick one of its two buttons.
            builder.create().show()
        }
    }

    private fun declineSession() {
        // isDeclined is set before connect, so the flag is already in place when the connection is
        // made with the token.
        session?.isDeclined = true
        session?.connect(token)
    }

    override fun onBackPressed() {
        // Back navigation is disabled
    }
}
