/*
 * Opens the user's mail app with a prepared message and tells JavaScript whether an app was
 * started. Recipients are joined into a mailto address, and the subject and body are
 * percent-encoded as query values. The resulting ACTION_SENDTO intent is then started from the
 * application context.
 */
package com.caldatro.android.modules

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

class MailModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "Mail"
    }

    @ReactMethod
    fun composeMail(
        recipients: ReadableArray,
        subject: String,
        body: String,
        promise: Promise
    ) {
        val emails = recipients.toArrayList().joinToString(",")
        // Encoding stops characters in the text from breaking the query, so "Q&A" becomes "Q%26A".
        val emailEncodedSubject = Uri.encode(subject)
        val emailEncodedBody = Uri.encode(body)
        val uri = "mailto:$emails" +
                "?subject=$emailEncodedSubject" +
                "&body=$emailEncodedBody"
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse(uri)
        // Without this flag, the call to start the mail client app would crash
        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
        // When no app handles mailto, the promise resolves false rather than being rejected. A
        // true result only means an activity was started.
        try {
            reactApplicationContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: ActivityNotFoundException) {
            promise.resolve(false)
        }
    }
}
