/*
 * Request codes, broadcast actions and intent extra keys that link PermissionsManager with
 * PermissionActivity and with the result broadcast it listens for.
 */
package com.caldatro.android.permissions

const val POST_NOTIFICATIONS_CODE = 111
const val EXTERNAL_WRITE_REQUEST_CODE = 123
const val CAMERA_REQUEST_CODE = 456
const val EXTERNAL_WRITE_REQUEST_OPEN_FILE_PICK_CODE = 789
const val ACTION_PERMISSION_GRANTED = "permission_granted"
const val ACTION_PERMISSION_DENIED = "permission_denied"
const val KEY_REQUEST_CODE = "request_code"
const val KEY_PERMISSION = "permission"
