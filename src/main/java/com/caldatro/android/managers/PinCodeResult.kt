/*
 * The three outcomes of a PIN check, one of which carries the tries left.
 */
package com.caldatro.android.managers

sealed class PinCodeResult {
    data class RetryAllowed(val triesLeft: Int) : PinCodeResult()
    object Success : PinCodeResult()
    object Failed : PinCodeResult()
}
