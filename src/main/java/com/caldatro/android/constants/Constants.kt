/*
 * Shared string constants for HTTPS URLs and for request header names and values.
 */
package com.caldatro.android.constants

const val HTTPS_URI = "https://"

const val HEADER_AUTHORIZATION = "Authorization"
const val HEADER_ACCEPT = "Accept"
const val HEADER_ACCEPT_VALUE = "application/json;v=v2"
