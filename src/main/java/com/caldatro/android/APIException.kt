/*
 * Wraps a numeric status and JSON payload as a JsException whose code is the status text.
 */
package com.caldatro.android

open class APIException(statusCode: Int, payload: String = "{}", cause: Throwable? = null) : JsException(
    statusCode.toString(), payload, cause
)
