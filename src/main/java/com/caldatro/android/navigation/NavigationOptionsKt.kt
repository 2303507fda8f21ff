@file:JvmName("NavigationOptionsKt")

package com.caldatro.android.navigation

import com.facebook.react.bridge.ReadableMap
import com.caldatro.android.json.convertToJson

/**
 * A missing boolean key falls back to false, except animated, which defaults to true. A missing
 * componentName throws.
 */
fun ReadableMap.toNavigationOptions(): NavigationOptions {
    return NavigationOptions(
        animated = if (hasKey("animated")) getBoolean("animated") else true,
        componentName = getString("componentName") ?: throw Exception("componentName is mandatory in NavigationOptions"),
        forDetailArea = if (hasKey("forDetailArea")) getBoolean("forDetailArea") else false,
        hideNavigationBar = if (hasKey("hideNavigationBar")) getBoolean("hideNavigationBar") else false,
        showTabBar = if (hasKey("showTabBar")) getBoolean("showTabBar") else false,
        onTitleTap = if (hasKey("onTitleTap")) getMap("onTitleTap")!!.toNavigationOptions() else null,
        openModal = if (hasKey("openModal")) getBoolean("openModal") else false,
        params = if (hasKey("params")) getMap("params")!!.convertToJson().toString(0) else null,
        replaceRoot = if (hasKey("replaceRoot")) getBoolean("replaceRoot") else false,
        searchBarPlaceholder = if (hasKey("searchBarPlaceholder")) getString("searchBarPlaceholder") else null,
        showAddAttachmentButton = readTimestampButton("showAddAttachmentButton"),
        showCustomBackButton = if (hasKey("showCustomBackButton")) getBoolean("showCustomBackButton") else false,
        showDefaultBackButton = if (hasKey("showDefaultBackButton")) getBoolean("showDefaultBackButton") else false,
        showCallButton = readTimestampButton("showCallButton"),
        showDoneButton = readTimestampButton("showDoneButton"),
        showFilterButton = if (hasKey("showFilterButton")) getMap("showFilterButton")!!.toNavigationOptions() else null,
        showLockButton = if (hasKey("showLockButton")) getBoolean("showLockButton") else false,
        showLogoutButton = if (hasKey("showLogoutButton")) getBoolean("showLogoutButton") else false,
        showNextButton = readTimestampButton("showNextButton"),
        showNewThreadButton = if (hasKey("showNewThreadButton")) getMap("showNewThreadButton")!!.toNavigationOptions() else null,
        showNewVideoConversationButton = if (hasKey("showNewVideoConversationButton")) getMap("showNewVideoConversationButton")!!.toNavigationOptions() else null,
        showSearchBar = if (hasKey("showSearchBar")) getBoolean("showSearchBar") else false,
        subtitle = if (hasKey("subtitle")) getString("subtitle") else "",
        title = getString("title") ?: "",
    )
}

/**
 * Null when the option is absent. A present but null value fails on !!.
 */
private fun ReadableMap.readTimestampButton(optionName: String): TimestampButton? {
    return if (hasKey(optionName)) getMap(optionName)!!.toTimestampButton(optionName) else null
}
