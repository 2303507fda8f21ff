/*
 * Copies a picked file's name, content type, length, local URL and type into a React Native map
 * under the shared FILE_* keys, so the result can be returned to JavaScript.
 */
package com.caldatro.android.modules.responses

import com.facebook.react.bridge.WritableNativeMap
import com.caldatro.android.media.FilePickResult
import com.caldatro.android.modules.FILE_CONTENT_LENGTH
import com.caldatro.android.modules.FILE_CONTENT_TYPE
import com.caldatro.android.modules.FILE_LOCAL_URL
import com.caldatro.android.modules.FILE_NAME
import com.caldatro.android.modules.FILE_TYPE

fun FilePickResult.toWritableNativeMap(): WritableNativeMap {
    val map = WritableNativeMap()
    map.apply {
        putString(FILE_NAME, name)
        putString(FILE_CONTENT_TYPE, contentType)
        // The length is stored as an Int.
        putInt(FILE_CONTENT_LENGTH, contentLength)
        putString(FILE_LOCAL_URL, url)
        putString(FILE_TYPE, type)
    }

    return map
}
