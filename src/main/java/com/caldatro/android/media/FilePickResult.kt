/*
 * Holds the metadata and URL of a picked file; only type may be null.
 */
package com.caldatro.android.media

data class FilePickResult(
    val type: String?,
    val contentType: String,
    val name: String,
    val contentLength: Int,
    val url: String,
)
