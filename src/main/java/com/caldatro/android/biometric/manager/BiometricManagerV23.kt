package com.caldatro.android.biometric.manager

import java.util.UUID

/**
 * Random key name, generated once per process
 */
private val KEY_NAME = UUID.randomUUID().toString()
