package com.caldatro.android.managers

import android.Manifest
import com.caldatro.android.media.OpenFilePickPermissionListener
import com.caldatro.android.permissions.CAMERA_REQUEST_CODE
import com.caldatro.android.permissions.PermissionsManager

class CameraManager(private val permissionsManager: PermissionsManager) {

    fun hasPermission(): Boolean {
        return permissionsManager.hasPermission(Manifest.permission.CAMERA)
    }

    fun askPermission(openFilePickPermissionListener: OpenFilePickPermissionListener) {
        // The request code is what the permission result is matched against; the listener is
        // notified once the user answers.
        permissionsManager.requestPermissionOnOpeningFilePicker(
            CAMERA_REQUEST_CODE,
            Manifest.permission.CAMERA,
            openFilePickPermissionListener
        )
    }
}
