/*
 * Wraps the "body" string of a response map; construction throws unless that entry is a String.
 */
package com.melriro.mobile.android.portal.content

import com.melriro.mobile.android.portal.serializer.SerializerProperty

import java.io.Serializable

class Content(map: Map<String, Any>) : Serializable {
    @SerializerProperty("body")
    val body = map["body"] as String
}
