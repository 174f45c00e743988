/*
 * Converts a JSONObject into a mutable map, recursing into nested values; unlike the list
 * conversion, it keeps null values as JSONObject.NULL.
 */
package com.melriro.mobile.android.common

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): MutableMap<String, Any?> = mutableMapOf<String, Any?>().also { result ->
    keys().asSequence().forEach { key ->
        get(key).let { value ->
            result[key] = when (value) {
                is JSONArray -> value.toList()
                is JSONObject -> value.toMap()
                else -> value
            }
        }
    }
}
