/*
 * Holds a user's discount figures decoded from a response map. Each property is read through
 * parseDouble and tagged with SerializerProperty under the same key it came from. The private
 * setters keep the values fixed for callers outside the class.
 */
package com.melriro.mobile.android.portal.discount

import com.norsatia.android.log.Log
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import org.json.JSONObject
import java.io.Serializable

class Discount(map: Map<String, Any>) : Serializable {

    companion object {
        private val LOG_TAG = Discount::class.java.simpleName
    }

    @SerializerProperty("currentDiscount")
    var currentDiscount: Double? = parseDouble(map["currentDiscount"])
        private set

    @SerializerProperty("projectedDiscount")
    var projectedDiscount: Double? = parseDouble(map["projectedDiscount"])
        private set

    @SerializerProperty("discountRangeMin")
    var discountRangeMin: Double? = parseDouble(map["discountRangeMin"])
        private set

    @SerializerProperty("discountRangeMax")
    var discountRangeMax: Double? = parseDouble(map["discountRangeMax"])
        private set

    @SerializerProperty("projectedDiscountMinimum")
    var projectedDiscountMinimum: Double? = parseDouble(map["projectedDiscountMinimum"])
        private set

    @SerializerProperty("projectedDiscountMaximum")
    var projectedDiscountMaximum: Double? = parseDouble(map["projectedDiscountMaximum"])
        private set
    
    override fun toString(): String {
        return "Discount: Current $currentDiscount, Projected $projectedDiscount, Range "+
                "$discountRangeMin to $discountRangeMax, Projected $projectedDiscountMinimum to "+
                "$projectedDiscountMaximum"
    }

    /**
     * parseDouble runs during property initialisation. It reads no instance state, only the
     * companion's LOG_TAG.
     */
    private fun parseDouble(value: Any?): Double? {
        var doubleValue: Double? = null
        try {
            value?.let {
                // An explicit JSON null is treated like a missing key and gives null.
                if (it != JSONObject.NULL) {
                    // Only a boxed Double passes this cast. An Integer 5 from JSON throws
                    // ClassCastException, which is logged and gives null instead of propagating.
                    doubleValue = it as Double
                }
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Parse value: $value", e)
        }

        return doubleValue
    }
}
