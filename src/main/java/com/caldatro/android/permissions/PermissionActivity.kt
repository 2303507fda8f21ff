/*
 * Asks for the permissions listed in its intent, using the intent's request code (0 if none is
 * given). It then broadcasts a granted or denied action, limited to this app's package, and
 * finishes.
 */
package com.caldatro.android.permissions

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Transparent screen that asks for the permissions of its intent and broadcasts the answer to this
 * app's PermissionsManager.
 */
class PermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The request is made only on first creation, so a recreated activity does not ask a
        // second time.
        if (savedInstanceState == null) {
            requestPermissions(
                intent.getStringArrayExtra(KEY_PERMISSION) ?: emptyArray(),
                intent.getIntExtra(KEY_REQUEST_CODE, 0)
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as from a cancelled request, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        sendBroadcast(Intent(if (granted) ACTION_PERMISSION_GRANTED else ACTION_PERMISSION_DENIED).setPackage(packageName))
        finish()
    }
}
