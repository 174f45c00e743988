package com.melriro.mobile.android.portal.user

import com.melriro.mobile.android.portal.serializer.SerializerProperty

/**
 * Activation returned by the API gateway
 *
 *  @param map is the fields of an Activation returned by the API gateway
 */
class Activation(map: Map<String, Any>) {

    /**
     * Construction fails if the map has no userId or its value is not a String.
     */
    @SerializerProperty("userId", required = true)
    var id: String = map["userId"] as String
        private set
}
