package com.melriro.mobile.android.portal.drivingsummary

import com.melriro.mobile.android.portal.serializer.DateTransformer
import com.melriro.mobile.android.portal.serializer.DistanceTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty

import java.util.Date

/**
 * Represents a driving summary for a given period, including metrics such as fuel consumption, driving time, and distance driven.
 *
 * @property startDate The start date of the summary period.
 * @property endDate The end date of the summary period.
 * @property secondsOfDriving The total number of seconds spent driving during the period.
 * @property secondsOfIdling The total number of seconds spent idling during the period.
 * @property secondsInMotion The total number of seconds in motion during the period.
 * @property distanceDriven The total distance driven during the period.
 * @property numberOfTrips The total number of trips during the period.
 * @property averageKilometerPerHour The average speed in kilometers per hour.
 * @property litresOfFuel The total fuel consumed during the period, in litres.
 *
 */
class DrivingSummaryV3(map: Map<String, Any?>) {
    /**
     * The keys in these annotations match the map lookups in init, so change both together.
     */
    @SerializerProperty("startDate")
    val startDate: Date?
    @SerializerProperty("endDate")
    val endDate: Date?
    @SerializerProperty("secondsOfDriving")
    val secondsOfDriving: Long?
    @SerializerProperty("secondsOfIdling")
    val secondsOfIdling: Long?
    @SerializerProperty(value="kmOfDriving", transformer = DistanceTransformer::class)
    val distanceDriven: Double
    @SerializerProperty("litresOfFuel")
    var litresOfFuel: Double?
        private set
    @SerializerProperty("numberOfTrips")
    val numberOfTrips: Int
    @SerializerProperty("secondsInMotion")
    val secondsInMotion: Long?
    @SerializerProperty("avgKmPerHour")
    val averageKilometerPerHour: Double?
    init {
        litresOfFuel = 0.0
        startDate = DateTransformer().transformFromJSON(map["startDate"]) as? Date
        endDate = DateTransformer().transformFromJSON(map["endDate"]) as? Date
        // Any number is widened to Long; a missing key gives null.
        secondsOfDriving = (map["secondsOfDriving"] as? Number)?.toLong()
        secondsOfIdling = (map["secondsOfIdling"] as? Number)?.toLong()
        // A missing or non-Double value gives NaN, which keeps this property non-null. Test it
        // with isNaN, because NaN never equals itself.
        distanceDriven = DistanceTransformer().transformFromJSON(map["kmOfDriving"]) as? Double ?: Double.NaN
        // This replaces the 0.0 set first. An absent or non-Double value leaves null.
        litresOfFuel = map["litresOfFuel"] as? Double
        // Defaults to 0, so an absent count reads the same as zero trips.
        numberOfTrips = map["numberOfTrips"] as? Int ?: 0
        secondsInMotion = (map["secondsInMotion"] as? Number)?.toLong()
        averageKilometerPerHour = map["avgKmPerHour"] as? Double
    }
}
