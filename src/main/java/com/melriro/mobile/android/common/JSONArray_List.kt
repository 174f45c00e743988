/*
 * Converts a JSONArray into a mutable list, recursing into nested arrays and objects.
 */
package com.melriro.mobile.android.common

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONArray.toList(): MutableList<Any?> = mutableListOf<Any?>().also { result ->
    (0 until length()).forEach {
        // Null entries are dropped, so [1,null,2] gives [1, 2] and indexes can shift.
        if (!isNull(it))
            result.add((get(it)).let {
                when (it) {
                    is JSONArray -> it.toList()
                    is JSONObject -> it.toMap()
                    else -> it
                }
            })
    }
}
