/*
 * Converts navigation settings for a screen, received from the React Native bridge as a
 * ReadableMap, into an immutable NavigationOptions, and flattens that object into an Android
 * Parcel and rebuilds it from one. toNavigationOptions reads keys and builds the object, recursing
 * into nested option maps. writeToParcel and Creator.createFromParcel must read and write the same
 * fields in the same order, because the Parcel carries no field names. Nested NavigationOptions
 * values are written inline by recursion, while TimestampButton values write themselves and are
 * read back through their parcelize creator.
 */
package com.caldatro.android.navigation

import android.os.Parcel
import android.os.Parcelable
import com.caldatro.android.json.convertToJson
import com.facebook.react.bridge.ReadableMap
import kotlinx.parcelize.parcelableCreator

/**
 * Constructor defaults match the fallbacks in toNavigationOptions, so a missing key and an omitted
 * argument give the same value. subtitle is nullable but defaults to "", so null and empty stay
 * distinct.
 */
data class NavigationOptions(
    val animated: Boolean = true,
    val componentName: String,
    val forDetailArea: Boolean = false,
    val hideNavigationBar: Boolean = false,
    val showTabBar: Boolean = false,
    val onTitleTap: NavigationOptions? = null,
    val openModal: Boolean = false,
    val params: String? = null,
    val replaceRoot: Boolean = false,
    val searchBarPlaceholder: String? = null,
    val showAddAttachmentButton: TimestampButton? = null,
    val showCustomBackButton: Boolean = false,
    val showDefaultBackButton: Boolean = false,
    val showCallButton: TimestampButton? = null,
    val showDoneButton: TimestampButton? = null,
    val showFilterButton: NavigationOptions? = null,
    val showLockButton: Boolean = false,
    val showLogoutButton: Boolean = false,
    val showNewThreadButton: NavigationOptions? = null,
    val showNewVideoConversationButton: NavigationOptions? = null,
    val showNextButton: TimestampButton? = null,
    val showSearchBar: Boolean = false,
    val subtitle: String? = "",
    val title: String = ""
    ) : Parcelable {

    /**
     * Booleans go out as ints 1 or 0. Each nullable nested value is preceded by a presence int, 0
     * for null or 1 followed by the value's own fields. For example, a null onTitleTap costs one
     * int and the reader skips its creator.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (animated) 1 else 0)
        parcel.writeString(componentName)
        parcel.writeInt(if (forDetailArea) 1 else 0)
        parcel.writeInt(if (hideNavigationBar) 1 else 0)
        parcel.writeInt(if (showTabBar) 1 else 0)
        if (onTitleTap == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Nested options are written inline rather than with writeParcelable, so no class name
            // is stored and the reader must call CREATOR directly at exactly this point.
            onTitleTap.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (openModal) 1 else 0)
        // writeString accepts null and readString returns it back, so a null params or
        // searchBarPlaceholder survives the round trip.
        parcel.writeString(params)
        parcel.writeInt(if (replaceRoot) 1 else 0)
        parcel.writeString(searchBarPlaceholder)
        if (showAddAttachmentButton == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            showAddAttachmentButton.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (showCustomBackButton) 1 else 0)
        parcel.writeInt(if (showDefaultBackButton) 1 else 0)
        if (showCallButton == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            showCallButton.writeToParcel(parcel, flags)
        }
        if (showDoneButton == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            showDoneButton.writeToParcel(parcel, flags)
        }
        if (showFilterButton == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            showFilterButton.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (showLockButton) 1 else 0)
        parcel.writeInt(if (showLogoutButton) 1 else 0)
        if (showNewThreadButton == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            showNewThreadButton.writeToParcel(parcel, flags)
        }
        if (showNewVideoConversationButton == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            showNewVideoConversationButton.writeToParcel(parcel, flags)
        }
        if (showNextButton == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            showNextButton.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (showSearchBar) 1 else 0)
        parcel.writeString(subtitle)
        // title is the last field written. Adding a field anywhere requires the same position
        // change in createFromParcel, or every later read shifts.
        parcel.writeString(title)
    }

    /**
     * Returning 0 reports that no file descriptors are written. Nested objects are written inline,
     * so their describeContents is not consulted.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<NavigationOptions> {
        override fun createFromParcel(parcel: Parcel): NavigationOptions {
            // Kotlin evaluates named arguments in the order written at the call site, not in
            // constructor order. This argument list is therefore the read order and must mirror
            // writeToParcel line for line. The `!!` on componentName and title holds because both
            // are non-null fields that were written as strings.
            return NavigationOptions(
                animated = parcel.readInt() != 0,
                componentName = parcel.readString()!!,
                forDetailArea = parcel.readInt() != 0,
                hideNavigationBar = parcel.readInt() != 0,
                showTabBar = parcel.readInt() != 0,
                onTitleTap = if (parcel.readInt() == 0) null else CREATOR.createFromParcel(parcel),
                openModal = parcel.readInt() != 0,
                params = parcel.readString(),
                replaceRoot = parcel.readInt() != 0,
                searchBarPlaceholder = parcel.readString(),
                showAddAttachmentButton = if (parcel.readInt() == 0) null else parcelableCreator<TimestampButton>().createFromParcel(
                    parcel
                ),
                showCustomBackButton = parcel.readInt() != 0,
                showDefaultBackButton = parcel.readInt() != 0,
                showCallButton = if (parcel.readInt() == 0) null else parcelableCreator<TimestampButton>().createFromParcel(
                    parcel
                ),
                showDoneButton = if (parcel.readInt() == 0) null else parcelableCreator<TimestampButton>().createFromParcel(
                    parcel
                ),
                showFilterButton = if (parcel.readInt() == 0) null else CREATOR.createFromParcel(parcel),
                showLockButton = parcel.readInt() != 0,
                showLogoutButton = parcel.readInt() != 0,
                showNewThreadButton = if (parcel.readInt() == 0) null else CREATOR.createFromParcel(parcel),
                showNewVideoConversationButton = if (parcel.readInt() == 0) null else CREATOR.createFromParcel(parcel),
                showNextButton = if (parcel.readInt() == 0) null else parcelableCreator<TimestampButton>().createFromParcel(
                    parcel
                ),
                showSearchBar = parcel.readInt() != 0,
                subtitle = parcel.readString(),
                title = parcel.readString()!!
            )
        }

        /**
         * Required by Parcelable.Creator for typed arrays, and returns only null slots.
         */
        override fun newArray(size: Int): Array<NavigationOptions?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NavigationOptions> = Creator()
    }
}

/**
 * Every optional key is checked with hasKey, and a missing key gets the constructor default. A key
 * that is present but holds null fails differently by type. getMap(...)!! throws a
 * NullPointerException, and a string becomes null, so {"subtitle": null} gives subtitle null while
 * an absent key gives "". componentName is the only field that throws a plain Exception when null.
 * Unlike createFromParcel, the argument order here does not matter because reads are by key.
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
 * Returns null when the key is absent. A key mapped to null throws at the `!!`. The option name is
 * passed on to toTimestampButton along with the map.
 */
private fun ReadableMap.readTimestampButton(optionName: String): TimestampButton? {
    return if (hasKey(optionName)) getMap(optionName)!!.toTimestampButton(optionName) else null
}
