/*
 * Holds a parcelable button title and enabled flag, built from a React Native options map. The
 * title is required and enabled defaults to true.
 */
package com.caldatro.android.navigation

import android.os.Parcelable
import com.facebook.react.bridge.ReadableMap
import kotlinx.parcelize.Parcelize

@Parcelize
data class TimestampButton(
    val title: String,
    val enabled: Boolean,
) : Parcelable

fun ReadableMap.toTimestampButton(optionName: String): TimestampButton {
    return TimestampButton(
        title = if (hasKey("title")) {
            // A title key that is present but null fails here on the non-null assertion.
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
