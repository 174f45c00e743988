/*
 * Builds a trip's scores from a decoded JSON map by reading its nested "scores" map, taking
 * "overall" as a Double and passing the whole map to SubScoresTransformer. Sub-score keys are
 * either a fixed core category or an OtherSubScoreType wrapping a key string.
 */
package com.melriro.mobile.android.portal.trip

import com.melriro.mobile.android.portal.serializer.DoubleTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import com.melriro.mobile.android.portal.serializer.SubScoresTransformer
import java.io.Serializable

class TripScores(map: Map<String, Any?>) : Serializable {
    interface SubScoreType

    class OtherSubScoreType(val key: String) : SubScoreType, Serializable {
        /**
         * Equality and hash use only key, so two instances with the same key find the same
         * subScores entry.
         */
        override fun equals(other: Any?) = (other as? OtherSubScoreType)?.key == key

        override fun hashCode() = key.hashCode()

        override fun toString() = "OTHER.${key}"
    }

    enum class CoreSubScoreType : SubScoreType {
        ACCELERATION,
        BRAKING,
        CORNERING,
        SPEEDING,
        POSTED_SPEED_LIMIT,
    }

    @SerializerProperty("scores.overall")
    var overall: Double = Double.NaN
        private set

    @Suppress("UNCHECKED_CAST")
    @SerializerProperty("scores", transformer = SubScoresTransformer::class)
    var subScores: Map<SubScoreType, Double> = emptyMap()
        private set

    init {
        val scores = map["scores"] as? Map<String, Any?>

        // If "scores" is missing or not a map, overall stays NaN and subScores stays empty.
        if (scores != null) {
            overall = DoubleTransformer().transformFromJSON(scores["overall"]) as? Double ?: Double.NaN
            subScores = SubScoresTransformer().transformFromJSON(scores) as? Map<SubScoreType, Double> ?: emptyMap()
        }
    }
}
