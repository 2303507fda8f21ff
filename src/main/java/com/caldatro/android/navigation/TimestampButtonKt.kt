@file:JvmName("TimestampButtonKt")

package com.caldatro.android.navigation

import com.facebook.react.bridge.ReadableMap

/**
 * title is required and throws, naming optionName, when it is absent. enabled defaults to true.
 */
fun ReadableMap.toTimestampButton(optionName: String): TimestampButton {
    return TimestampButton(
        title = if (hasKey("title")) {
            // A key that is present but null fails here with a NullPointerException instead of the
            // message below.
            getString("title")!!
        } else {
            throw RuntimeException("`title` should be defined on $optionName prop")
        },
        enabled = if (hasKey("enabled")) {
            getBoolean("enabled")
        } else {
            true
        },
    )
}
