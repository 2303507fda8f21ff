/*
 * Callback interface called once permission to open the file picker is granted.
 */
package com.caldatro.android.media

interface OpenFilePickPermissionListener {
    fun onOpenFilePickPermissionGranted()
}
