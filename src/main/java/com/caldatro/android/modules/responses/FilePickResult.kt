package com.caldatro.android.modules.responses

import com.facebook.react.bridge.WritableNativeMap
import com.caldatro.android.media.FilePickResult

/**
 * The keys here are the field names the JavaScript side reads, so renaming one breaks that side.
 */
fun FilePickResult.toWritableNativeMap(): WritableNativeMap {
    val map = WritableNativeMap()
    map.apply {
        putString("name", name)
        putString("contentType", contentType)
        putInt("contentLength", contentLength)
        putString("url", url)
        putString("type", type)
    }

    return map
}
