/*
 * Converts a JSON object of named scores into a map keyed by sub-score type; converting back to
 * JSON is not provided. Each entry's value goes through DoubleTransformer first, and only a Double
 * result is kept. Known keys map to core types, the "overall" key is dropped, and any other String
 * key becomes an OtherSubScoreType. Any input that is not a Map yields null.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.trip.TripScores.CoreSubScoreType
import com.melriro.mobile.android.portal.trip.TripScores.OtherSubScoreType
import com.melriro.mobile.android.portal.trip.TripScores.SubScoreType

internal class SubScoresTransformer : Transformer {
    private val accelerationKey = "harsh.acceleration"
    private val brakingKey = "harsh.braking"
    private val corneringKey = "harsh.cornering"
    private val speedingKey = "speeding"
    private val overSpeedingKey = "over.speeding"
    private val overallKey = "overall"

    /**
     * If the converted values are Doubles, {"harsh.braking": 80.0, "overall": 75.0, "eco": 60.0}
     * yields {BRAKING=80.0, OtherSubScoreType("eco")=60.0}. An empty map yields an empty map.
     */
    private fun toSubScoreMap(source: Map<*, *>): Map<SubScoreType, Double> {
        val subScores = mutableMapOf<SubScoreType, Double>()
        source.keys.forEach { key ->
            val doubleValue = DoubleTransformer().transformFromJSON(source[key]) as? Double ?: return@forEach
            when (key) {
                // The overall score is not kept as a sub-score.
                overallKey -> null
                accelerationKey -> subScores[CoreSubScoreType.ACCELERATION] = doubleValue
                brakingKey -> subScores[CoreSubScoreType.BRAKING] = doubleValue
                corneringKey -> subScores[CoreSubScoreType.CORNERING] = doubleValue
                speedingKey -> subScores[CoreSubScoreType.SPEEDING] = doubleValue
                overSpeedingKey -> subScores[CoreSubScoreType.POSTED_SPEED_LIMIT] = doubleValue
                else -> {
                    // Keys that are not Strings are dropped, because an OtherSubScoreType needs a
                    // String name.
                    if (key is String) {
                        subScores[OtherSubScoreType(key)] = doubleValue
                    }
                }
            }
        }
        return subScores
    }

    override fun transformFromJSON(value: Any?): Any? = when (value) {
        is Map<*, *> -> toSubScoreMap(value)
        else -> null
    }

    override fun transformToJSON(value: Any?): Any? = TODO("Need to implement transforming to JSON")
}
