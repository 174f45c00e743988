/*
 * Turns a scoring response, given as a parsed map or as JSON text, into a Serializable tree of
 * values: a top-level highest score and average score, plus one DailyScore per entry of the daily
 * aggregate list. Each DailyScore holds totals and timing fields, and eight ScoreComponent pairs
 * of score and averageScore. Text is parsed by JSONObject, converted with toMap and passed to the
 * map constructor, whose init fills the fields. The daily entries are built in list order, and
 * each one uses subMap to reach its component maps. Missing or wrongly typed values fall back to
 * NaN for scores and 0 for counts, and the private setters mean the var properties are set only
 * during construction.
 */
package com.melriro.mobile.android.portal.scoring

import com.melriro.mobile.android.common.toMap
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

class ScoringAggregate(map: Map<String, Any?>): Serializable{
    /**
     * One entry of the tripScoringDailyAggregate list. The JSON-string constructor parses the text
     * and hands the resulting map to the primary constructor, so both paths run the same init.
     */
    class DailyScore(map: Map<String, Any?>): Serializable {
        @Throws(JSONException::class)
        constructor(json: String): this(JSONObject(json).toMap())
        @SerializerProperty(required = true, value = "duration")
        var duration: Long = 0
            private set

        @SerializerProperty(required = true, value = "scoreType")
        var type: Int = 0
            private set

        @SerializerProperty(required = true, value = "score")
        var score: Double = Double.NaN
            private set

        @SerializerProperty(required = true, value = "averageScore")
        var averageScore: Double = Double.NaN
            private set

        @SerializerProperty(required = true, value = "acceleration")
        var acceleration = ScoreComponent()
            private set

        @SerializerProperty(required = true, value = "braking")
        var braking = ScoreComponent()
            private set

        @SerializerProperty(required = true, value = "cornering")
        var cornering =  ScoreComponent()
            private set

        @SerializerProperty(required = true, value = "speed")
        var speed =  ScoreComponent()
            private set

        @SerializerProperty(required = true, value = "overSpeed")
        var overSpeed =  ScoreComponent()
            private set

        @SerializerProperty(required = true, value = "distracted")
        var distracted = ScoreComponent()
            private set

        @SerializerProperty(required = true, value = "mileage")
        var mileage = ScoreComponent()
            private set

        @SerializerProperty(required = true, value = "payd")
        var payd = ScoreComponent()
            private set

        @SerializerProperty(required = true, value = "secondsOfDriving")
        var secondsOfDriving: Long = 0
            private set

        @SerializerProperty(required = true, value = "date")
        var date: Long = 0
            private set

        init {
            // Scores, seconds, duration and type are read as any number. A missing key, or a date
            // that is not a Long, leaves NaN for scores and 0 for the others.
            duration = (map["duration"] as? Number)?.toLong() ?: 0L
            type = (map["scoreType"] as? Number)?.toInt() ?: 0
            score = (map["score"] as? Number)?.toDouble() ?: Double.NaN
            averageScore = (map["averageScore"] as? Number)?.toDouble() ?: Double.NaN
            secondsOfDriving = (map["secondsOfDriving"] as? Number)?.toLong() ?: 0L
            date = (map["date"] as? Long) ?: 0L

            // The inner lookups also go through subMap, so a missing component key gives null,
            // which ScoreComponent turns into NaN for both of its values. For example,
            // componentScores {"speeding": {"score": 80}} gives speed.score 80.0 and
            // speed.averageScore NaN, and every other component stays NaN.
            subMap(map["componentScores"])?.let { map->
                acceleration = ScoreComponent(subMap(map["harsh.acceleration"]))
                braking = ScoreComponent(subMap(map["harsh.braking"]))
                cornering = ScoreComponent(subMap(map["harsh.cornering"]))
                speed = ScoreComponent(subMap(map["speeding"]))
                overSpeed = ScoreComponent(subMap(map["over.speeding"]))
                distracted = ScoreComponent(subMap(map["distracted.driving"]))
                mileage = ScoreComponent(subMap(map["mileage"]))
                payd = ScoreComponent(subMap(map["payd"]))
            }
        }
    }

    /**
     * NaN marks an absent value here. Because NaN compares unequal to everything, including
     * itself, an absent value can only be detected through isNaN.
     */
    class ScoreComponent(map: Map<String, Any?>?): Serializable {
        /**
         * No-argument form used for the placeholder defaults in DailyScore.
         */
        constructor(): this(emptyMap())
        var score: Double = Double.NaN
            private set

        var averageScore: Double = Double.NaN
            private set

        init {
            map?.let {
                score = (it["score"] as? Number)?.toDouble() ?: Double.NaN
                averageScore = (it["averageScore"] as? Number)?.toDouble() ?: Double.NaN
            }
        }
    }

    /**
     * Filled only by init below, in the order of the source list. The reference is read-only, but
     * holders of the object can still change the list itself.
     */
    @SerializerProperty("dailyScores")
    val dailyScores: MutableList<DailyScore> = mutableListOf()
        get() = field

    @SerializerProperty(required = true, value = "highestScore")
    var highestScore: Double = Double.NaN
        private set

    @SerializerProperty(required = true, value = "averageScore")
    var averageScore: Double = Double.NaN
        private set

    @Throws(JSONException::class)
    constructor(json: String): this(JSONObject(json).toMap())

    companion object {
        // Accepts either an already parsed map or a JSONObject; anything else yields null
        private fun subMap(value: Any?): Map<String, Any?>? {
            return (value as? Map<String, Any?>) ?: (value as? JSONObject)?.let { it.toMap() }
        }

    }

    init {
        highestScore = (map["highestScore"] as? Number)?.toDouble() ?: Double.NaN
        averageScore = (map["averageScore"] as? Number)?.toDouble() ?: Double.NaN

        (map["tripScoringDailyAggregate"] as List<Map<String, Any?>>?)?.let {
            for (dailyScore in it) {
                dailyScores.add(DailyScore(dailyScore))
            }
        }
    }
}
