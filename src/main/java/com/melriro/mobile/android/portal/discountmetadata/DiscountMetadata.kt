/*
 * Builds the discount table from a decoded map. Each discountsForScores entry takes its upper
 * bound from the next entry's minimum and then becomes a DiscountMapping; minimumKmRequired is
 * scaled by DistanceTransformer.factor.
 */
package com.melriro.mobile.android.portal.discountmetadata

import com.melriro.mobile.android.portal.serializer.DistanceTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import java.io.Serializable

class DiscountMetadata(map: Map<String, Any>) : Serializable {
    @SerializerProperty("minimumKmRequired")
    var minimumDistance: Double = 0.0
        private set
    @SerializerProperty("discountsForScores")
    val discountMappings: MutableList<DiscountMapping>

    init {
        discountMappings = ArrayList()

        // A missing or non-list value leaves discountMappings empty.
        val discountMappingArray = map["discountsForScores"] as? ArrayList<*>

        discountMappingArray?.let {
            for ((index, discountMapping) in discountMappingArray.withIndex()) {
                val nextIndex = index + 1

                // The entry map itself is written to, so the caller's decoded data gains
                // scoreUpperRange. An entry that is not a HashMap throws.
                val currentMappingDict = discountMapping as HashMap<String,Any>

                if(nextIndex < discountMappingArray.size) {
                    //Cool, there is a scoreRange after the current range in the array
                    val nextMappingDict = discountMappingArray[nextIndex] as HashMap<*,*>
                    // Example: minimums 0, 50 and 80 give ranges 0 to 50, 50 to 80 and 80 to 100,
                    // so the list must be sorted by ascending minimum.
                    currentMappingDict["scoreUpperRange"] = nextMappingDict["minimumScoreRequired"] as Double? ?: 0.0
                }
                else {
                    //Yea cool, seems we're with the last element in the array!
                    currentMappingDict["scoreUpperRange"] = 100.0;
                }

                discountMappings.add(DiscountMapping(currentMappingDict))
            }
        }

        // Without this key, minimumDistance stays 0.0.
        map["minimumKmRequired"]?.let {
            minimumDistance = (it as Double) * DistanceTransformer.factor
        }
    }

    override fun toString(): String {
        return "DiscountMetadata: minimumDistance ${minimumDistance}m"
    }
}
