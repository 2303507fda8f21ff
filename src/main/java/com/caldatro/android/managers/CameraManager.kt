package com.caldatro.android.managers

import android.Manifest
import com.caldatro.android.media.OpenFilePickPermissionListener
import com.caldatro.android.permissions.PermissionsManager

class CameraManager(private val permissionsManager: PermissionsManager) {

    fun hasPermission(): Boolean {
        return permissionsManager.hasPermission(Manifest.permission.CAMERA)
    }

    fun askPermission(openFilePickPermissionListener: OpenFilePickPermissionListener) {
        // 456 is the request code that the permission result is matched against; the listener is
        // notified once the user answers.
        permissionsManager.requestPermissionOnOpeningFilePicker(
            456,
            Manifest.permission.CAMERA,
            openFilePickPermissionListener
        )
    }
}
