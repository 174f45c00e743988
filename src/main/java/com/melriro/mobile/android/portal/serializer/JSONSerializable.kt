/*
 * Implemented by types that fill themselves from a JSONObject.
 */
package com.melriro.mobile.android.portal.serializer

import org.json.JSONObject

/**
 * @suppress
 */
interface JSONSerializable {
    fun fromJSONObject(jsonObject: JSONObject)
}
