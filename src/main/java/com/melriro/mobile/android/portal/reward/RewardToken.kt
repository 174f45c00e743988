package com.melriro.mobile.android.portal.reward

import com.melriro.mobile.android.portal.serializer.SerializerProperty
import java.io.Serializable

/**
 * I am a container for the Rewards token.
 *
 * @property token the Rewards service token.
 */
class RewardToken(map: Map<String, Any?>) : Serializable {
    /**
     * Null when the map has no "value" key; a non-String value throws ClassCastException.
     */
    @SerializerProperty("value")
    val token = map["value"] as String?
}
