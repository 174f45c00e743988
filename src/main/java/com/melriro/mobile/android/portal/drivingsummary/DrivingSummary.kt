/*
 * Parses one assessment-period summary map. The date and distance go through their transformers,
 * the trip count and scores are read by safe cast, and the nested detection map becomes a
 * DriverDetection. Missing values fall back to NaN, 0 or null instead of throwing.
 */
package com.melriro.mobile.android.portal.drivingsummary

import com.melriro.mobile.android.portal.serializer.DateTransformer
import com.melriro.mobile.android.portal.serializer.DistanceTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import java.util.Date

class DrivingSummary(map: Map<String, Any>) {
    @SerializerProperty(value = "assessmentPeriodStartUtc", transformer = DateTransformer::class)
    var dateAssessmentStarted: Date?
        internal set
    @SerializerProperty(value = "kmOfDriving", transformer = DistanceTransformer::class)
    val distanceDriven: Double
    @SerializerProperty("numberOfTrips")
    val numberOfTrips: Int

    @SerializerProperty("currentDiscount")
    val currentDiscount: Double?

    @SerializerProperty("projectedDiscount")
    val projectedDiscount: Double?

    @SerializerProperty("overallScore")
    val overallScore: Double?

    @SerializerProperty("driverPassengerDetectionStatus")
    val driverDetection: DriverDetection?

    init {
        this.dateAssessmentStarted = DateTransformer().transformFromJSON(map["assessmentPeriodStartUtc"]) as? Date
        // NaN marks a missing or non-Double distance. Test it with isNaN, because NaN never equals
        // itself and it spreads through any sum.
        this.distanceDriven = DistanceTransformer().transformFromJSON(map["kmOfDriving"]) as? Double ?: Double.NaN
        this.numberOfTrips = map["numberOfTrips"] as? Int ?: 0
        this.currentDiscount = map["currentDiscount"] as? Double
        this.projectedDiscount = map["projectedDiscount"] as? Double
        this.overallScore = map["overallScore"] as? Double
        // A nested map builds a DriverDetection; anything else, including no value, leaves null.
        this.driverDetection = (map["driverPassengerDetectionStatus"] as? Map<String, Any>)?.let{ DriverDetection(it) }
    }
}
