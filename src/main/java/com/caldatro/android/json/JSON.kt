/*
 * Converts React Native bridge maps and arrays into org.json objects. Each key or index is read by
 * its reported ReadableType, and nested maps and arrays are converted by recursion. The public map
 * converter and the private array converter call each other for nesting, so a tree of any depth
 * comes out as a matching JSONObject/JSONArray tree.
 */
package com.caldatro.android.json

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import org.json.JSONArray
import org.json.JSONObject

fun ReadableMap.convertToJson(): JSONObject {
    val json = JSONObject()
    val iterator = this.keySetIterator()
    while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        when (getType(key)) {
            ReadableType.Null -> json.put(key, JSONObject.NULL)
            ReadableType.Boolean -> json.put(key, getBoolean(key))
            // The bridge reports every number as Number and it is read as a double, so an integer
            // 3 is stored as 3.0.
            ReadableType.Number -> json.put(key, getDouble(key))
            ReadableType.String -> json.put(key, getString(key))
            // If getMap returns null, the key is left out of the result instead of being written
            // as JSON null; the same holds for arrays below.
            ReadableType.Map -> getMap(key)?.convertToJson()?.let { json.put(key, it) }
            ReadableType.Array -> getArray(key)?.convertToJson()?.let { json.put(key, it) }
        }
    }

    return json
}

private fun ReadableArray.convertToJson(): JSONArray {
    val json = JSONArray()
    for (i in 0 until this.size()) {
        when (this.getType(i)) {
            ReadableType.Boolean -> json.put(this.getBoolean(i))
            ReadableType.Number -> json.put(this.getDouble(i))
            ReadableType.String -> json.put(this.getString(i))
            // As in the map version, null elements stay, so positions hold: [1, null, 2] becomes
            // [1.0, null, 2.0].
            ReadableType.Null -> json.put(JSONObject.NULL)
            // Unlike the map converter, a null from getMap here throws a NullPointerException
            // through the !! operator instead of being skipped.
            ReadableType.Map -> this.getMap(i)!!.let { json.put(it.convertToJson()) }
            ReadableType.Array -> this.getArray(i)!!.let { json.put(it.convertToJson()) }
            else -> {
            }
        }
    }

    return json
}
