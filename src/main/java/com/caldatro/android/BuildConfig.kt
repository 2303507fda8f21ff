package com.caldatro.android

/**
 * Build constants read by InfoModule: the backend host, its port (empty for the default) and the
 * app version.
 */
object BuildConfig {
    const val DOMAIN = "backend.example"
    /**
     * A string, so that empty can stand for no port.
     */
    const val PORT_NUMBER = ""
    const val VERSION_NAME = "3.8.3"
}
