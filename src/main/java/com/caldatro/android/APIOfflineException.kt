/*
 * Singleton offline error with status 0 and a NO_CONNECTION error_code payload.
 */
package com.caldatro.android

object APIOfflineException : APIException(0, "{\"error_code\":\"NO_CONNECTION\"}")
