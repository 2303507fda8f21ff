@file:JvmName("FilePickSheetFragmentKt")

package com.caldatro.android.media

const val RESULT_FAILED_EXTRA = "result_failed_extra"

const val OPEN_DOCUMENT_PICKER = "DOCUMENT"

const val OPEN_GALLERY_PICKER = "GALLERY"

const val OPEN_CAMERA_PICKER = "CAMERA"

const val OPEN_AUDIO_PICKER = "AUDIO"

const val OPEN_VIDEO_PICKER = "VIDEO"

/**
 * These codes are compared against the lower 16 bits of the request code, so they must stay below
 * 65536.
 */
const val RESULT_CODE_FAILED = 26

const val FILE_REQUEST_CODE = 24

const val CAMERA_REQUEST_CODE = 25

/**
 * These arrays are passed as EXTRA_MIME_TYPES. The single-string types set the intent's base type.
 */
val TYPES_DOCUMENT = arrayOf("text/*", "application/*")

const val TYPES_ALL = "*/*"

val TYPES_IMAGE_VIDEO = arrayOf("image/*", "video/*")

const val GALLERY_TYPE = "image/* video/*"

const val TYPE_AUDIO = "audio/*"

/**
 * This is in milliseconds: 120000 is two minutes of lock delay while an external picker is open.
 */
const val DELAY_LOCK_TIME = 120000L
