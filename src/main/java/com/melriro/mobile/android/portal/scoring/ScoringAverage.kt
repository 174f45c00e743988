/*
 * Converts an average-score response into a Serializable object: top-level highest, lowest and
 * average scores, plus one nested trip average holding a date, a tracking type and eight
 * per-component scores. Text goes through JSONObject and toMap into the map constructor, whose
 * init reads the numbers and builds a TripScoringAverage, which in turn builds a ComponentScore.
 * Nested objects are read only when they are plain maps. Any other value, or a missing key, leaves
 * empty defaults: NaN for scores, 0 for the date and an empty string for the tracking type.
 */
package com.melriro.mobile.android.portal.scoring

import com.melriro.mobile.android.common.toMap
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

class ScoringAverage(map: Map<String, Any?>): Serializable {
    @Throws(JSONException::class)
    constructor(json: String): this(JSONObject(json).toMap())
    class TripScoringAverage(map: Map<String, Any?>): Serializable {
        // Keeps the source map as a public property next to the parsed values. Dotted keys such as
        // harsh.braking are looked up as literal flat keys, not as paths.
        class ComponentScore(val map: Map<String, Any?>): Serializable {
            @SerializerProperty(required = true, value = "speeding")
            var speeding: Double = Double.NaN
                private set

            @SerializerProperty(required = true, value = "mileage")
            var mileage: Double = Double.NaN
                private set

            @SerializerProperty(required = true, value = "harsh.braking")
            var braking: Double = Double.NaN
                private set

            @SerializerProperty(required = true, value = "harsh.cornering")
            var cornering: Double = Double.NaN
                private set

            @SerializerProperty(required = true, value = "payd")
            var payd: Double = Double.NaN
                private set

            @SerializerProperty(required = true, value = "over.speeding")
            var overSpeeding: Double = Double.NaN
                private set

            @SerializerProperty(required = true, value = "harsh.acceleration")
            var acceleration: Double = Double.NaN
                private set

            @SerializerProperty(required = true, value = "distracted.driving")
            var distractedDriving: Double = Double.NaN
                private set

            init {
                // Any number is read, so a whole-number score parsed as an Int counts too.
                speeding = (map["speeding"] as? Number)?.toDouble() ?: Double.NaN
                mileage = (map["mileage"] as? Number)?.toDouble() ?: Double.NaN
                braking = (map["harsh.braking"] as? Number)?.toDouble() ?: Double.NaN
                cornering = (map["harsh.cornering"] as? Number)?.toDouble() ?: Double.NaN
                payd = (map["payd"] as? Number)?.toDouble() ?: Double.NaN
                overSpeeding = (map["over.speeding"] as? Number)?.toDouble() ?: Double.NaN
                acceleration = (map["harsh.acceleration"] as? Number)?.toDouble() ?: Double.NaN
                distractedDriving = (map["distracted.driving"] as? Number)?.toDouble() ?: Double.NaN
            }
        }
        @SerializerProperty(required = true, value = "trackingType")
        var trackingType: String = ""
            private set
        @SerializerProperty(required = true, value = "componentScores")
        var componentScore: ComponentScore = ComponentScore(mapOf())
            private set
        @SerializerProperty(required = true, value = "date")
        var date: Long = 0
            private set

        init {
            // A date decoded as another number type, such as Int, fails the Long cast and stays 0.
            date = (map["date"] as? Long) ?: 0L
            trackingType = (map["trackingType"] as? String) ?: ""

            // A componentScores value that is present but not a Map, for example a JSONObject,
            // yields a ComponentScore with all NaN values rather than null.
            map["componentScores"]?.let {
                componentScore = ComponentScore((it as? Map<String, Any?>) ?: mapOf())
            }
        }

    }

    @SerializerProperty(required = true, value = "tripScoringAverage")
    var tripScoringAverage =  TripScoringAverage(mapOf())
        private set

    @SerializerProperty(required = true, value = "highestScore")
    var highestScore: Double = Double.NaN
        private set

    @SerializerProperty(required = true, value = "lowestScore")
    var lowestScore: Double = Double.NaN
        private set

    @SerializerProperty(required = true, value = "averageScore")
    var averageScore: Double = Double.NaN
        private set

    companion object {
        // Accepts either an already parsed map or a JSONObject; anything else yields null
        private fun subMap(value: Any?): Map<String, Any?>? {
            return (value as? Map<String, Any?>) ?: (value as? JSONObject)?.let { it.toMap() }
        }

    }

    init {
        System.out.print(map)
        // Each top-level score accepts any Number. For example, an Int 72 becomes 72.0, and a
        // missing or non-numeric value becomes NaN.
        highestScore = (map["highestScore"] as? Number)?.toDouble() ?: Double.NaN
        lowestScore = (map["lowestScore"] as? Number)?.toDouble() ?: Double.NaN
        averageScore = (map["averageScore"] as? Number)?.toDouble() ?: Double.NaN

        val tripAverage = map["tripScoringAverage"]
        // Only a non-null value replaces the placeholder. A non-map value still replaces it, with
        // an equally empty TripScoringAverage.
        if (tripAverage != null) {
            tripScoringAverage = TripScoringAverage((tripAverage as? Map<String, Any?>) ?: mapOf())
        }
    }
}
