/*
 * Turns one decoded score band into a Range of scores paired with a discount. The entry must
 * already carry scoreUpperRange, which DiscountMetadata adds before constructing it.
 */
package com.melriro.mobile.android.portal.discountmetadata

import android.util.Range
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import java.io.Serializable

class DiscountMapping(map: Map<String, Any>) : Serializable {
    @SerializerProperty("scoreRange")
    var scoreRange: Range<Double>
        private set

    @SerializerProperty("associatedDiscount")
    val associatedDiscount: Double

    init {
        // These are hard casts, so a missing key or a non-Double value throws. Range also rejects
        // a lower bound above the upper one.
        val minimumScoreRequired = map["minimumScoreRequired"] as Double
        val scoreUpperRange = map["scoreUpperRange"] as Double

        scoreRange = Range(minimumScoreRequired, scoreUpperRange)

        associatedDiscount = map["projectDiscount"] as Double
    }
}
