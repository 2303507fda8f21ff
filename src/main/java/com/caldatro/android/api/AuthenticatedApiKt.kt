package com.caldatro.android.api

/**
 * Permission scopes requested for the authenticated API.
 */
internal val scopes = arrayOf(
    "LOGIN",
    "MANAGE_ACCOUNT",
    "MANAGE_MAIL",
    "MANAGE_MAIL_LABEL",
    "MANAGE_CONTACTS",
    "MANAGE_PROFILES",
    "MANAGE_VIDEO_CONVERSATIONS",
    "MANAGE_CONNECTIONS"
)


private const val LOCATION = "Location"
