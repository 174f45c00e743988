/*
 * Reads messageKey and resolvedMessage from a decoded map; a missing or non-String entry leaves
 * that property null.
 */
package com.melriro.mobile.android.portal.legaldocument

import com.melriro.mobile.android.portal.serializer.SerializerProperty

import java.io.Serializable

class EULAResponse(map: Map<String, Any>) : Serializable {
    @SerializerProperty("messageKey")
    var messageKey: String? = map["messageKey"] as? String
        private set

    @SerializerProperty("resolvedMessage")
    var resolvedMessage: String? = map["resolvedMessage"] as? String
        private set
}
