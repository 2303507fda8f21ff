package com.caldatro.android.navigation

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so it can be carried inside a Bundle along with the navigation options.
 */
@Parcelize
data class TimestampButton(
    val title: String,
    val enabled: Boolean,
) : Parcelable
