/*
 * String constants that name media kinds and keys for a file URI and name.
 */
package com.caldatro.android.media

const val MEDIA_YOUTUBE = "youtube"

const val MEDIA_HYPERLINK = "hyperlink"

const val MEDIA_IMAGE = "image"

const val FILE_URI = "file_uri"

const val FILE_NAME = "file_name"
