/*
 * Reads metadata of content and file uris through the ContentResolver and creates image file paths
 * in the app's private storage. getSize and getName query the uri and read OpenableColumns from
 * the first row. getType maps a content uri's MIME type, or a file path, to a file extension.
 */
package com.caldatro.android.managers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileManager(private val context: Context) {

    private val contentResolver: ContentResolver = context.contentResolver

    /**
     * Throws a NullPointerException when the resolver reports no type for the uri.
     */
    fun getMimeType(uri: Uri) = contentResolver.getType(uri)!!

    fun getType(uri: Uri): String? {
        // Content uris get the extension from their MIME type, for example image/jpeg gives jpg;
        // other uris take it from the path, so /x/a.pdf gives pdf.
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT ->
                MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
            else ->
                uri.path?.let {
                    MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(it)).toString())
                }
        }
    }

    fun getSize(uri: Uri): Int {
        // Returns 0 when the query yields no cursor. The size column is read as an Int, and use
        // closes the cursor on every path.
        val cursor = contentResolver.query(uri, null, null, null, null) ?: return 0
        return cursor.use {
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            it.moveToFirst()
            it.getInt(sizeIndex)
        }
    }

    fun getName(uri: Uri): String {
        // Falls back to a fixed placeholder name when the query yields no cursor.
        val cursor = contentResolver.query(uri, null, null, null, null) ?: return "undefined name"
        return cursor.use {
            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            it.moveToFirst()
            it.getString(nameIndex)
        }
    }

    fun createImageFile(): File {
        // The name has one-second resolution, so two calls within the same second return the same
        // file.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_${timeStamp}" + ".jpg"
        val filePath = File(context.filesDir, "pics")
        // Creates the pics folder under filesDir on first use; the image file itself is not
        // created here.
        if (!filePath.exists()) {
            filePath.mkdirs()
        }
        return File(filePath, imageFileName)
    }
}
