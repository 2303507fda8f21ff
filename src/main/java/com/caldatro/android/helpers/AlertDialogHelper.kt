/*
 * Shows a non-cancelable alert on the current React activity saying an app update is needed, with
 * a button that opens the app's store page. A top-level flag is set when the alert shows and
 * cleared on dismiss, so a second copy cannot stack on an open one.
 */
package com.caldatro.android.helpers

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import com.caldatro.android.AppComponent
import com.caldatro.android.R

/**
 * Public and top-level, so code outside this object can read or reset it.
 */
var isUpdateNeededAlertShowing = false

object AlertDialogHelper {

    fun showUpdateNeededAlert() {
        // The flag is set on the UI thread, so two quick calls can both pass this check; the one
        // that runs second there sees the flag and shows nothing.
        if (isUpdateNeededAlertShowing) {
            return
        }
        // With no current React activity, nothing is shown and the flag stays false.
        val reactActivity = AppComponent.instance.reactActivityManager.currentReactActivity
        reactActivity?.runOnUiThread {
            // Skips an activity that is already finishing.
            if (!reactActivity.isFinishing && !isUpdateNeededAlertShowing) {
                isUpdateNeededAlertShowing = true
                AlertDialog.Builder(reactActivity, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(R.string.update_needed_dialog_title)
                    .setMessage(R.string.update_needed_dialog_body)
                    .setPositiveButton(R.string.update_app) { dialog, _ ->
                        openPlayStoreAppPage(reactActivity)
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .setOnDismissListener { isUpdateNeededAlertShowing = false }
                    .show()
            }
        }
    }

    /**
     * setPackage limits the VIEW intent to the store app, so only that package can open the link.
     */
    private fun openPlayStoreAppPage(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.caldatro.android.client")
        intent.setPackage("com.android.vending")
        ContextCompat.startActivity(context, intent, null)
    }
}
