/*
 * Holds the rejection code used by FilePickerModule and string names for a picked file's fields.
 */
package com.caldatro.android.modules

const val FILE_PICK_EXCEPTION = "FILE_PICK_EXCEPTION"
const val FILE_CONTENT_TYPE = "contentType"
const val FILE_NAME = "name"
const val FILE_LOCAL_URL = "url"
const val FILE_TYPE = "type"
const val FILE_CONTENT_LENGTH = "contentLength"
