/*
 * Global mutable foreground flag that starts as true.
 */
package com.caldatro.android

object AppStateHelper {
    var isAppInForeground = true
}
