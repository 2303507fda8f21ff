/*
 * Throwable that carries a string code alongside its message and cause.
 */
package com.caldatro.android

open class JsException(
    val code: String,
    message: String = "",
    cause: Throwable?
) : Throwable(message, cause)
