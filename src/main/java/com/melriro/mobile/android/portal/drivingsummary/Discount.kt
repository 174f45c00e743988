/*
 * Reads the discount block of a driving summary response into nullable fields. Safe casts turn a
 * missing or wrongly typed value into null instead of throwing. Dates and distances go through the
 * transformers named in the annotations.
 */
package com.melriro.mobile.android.portal.drivingsummary

import com.melriro.mobile.android.portal.serializer.DateTransformer
import com.melriro.mobile.android.portal.serializer.DistanceTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import java.io.Serializable
import java.util.Date

class Discount(map: Map<String, Any>) : Serializable {
    @SerializerProperty(value = "assessmentPeriodStartUtc", transformer = DateTransformer::class)
    var dateAssessmentStarted: Date?
        internal set

    @SerializerProperty("currentDiscount")
    val currentDiscount: Double?

    @SerializerProperty("projectedDiscount")
    val projectedDiscount: Double?

    @SerializerProperty("userId")
    val userId: Long?

    @SerializerProperty("id")
    val id: Long?

    @SerializerProperty(value = "kmOfDriving", transformer = DistanceTransformer::class)
    val distanceDriven: Double?

    @SerializerProperty("numberOfTrips")
    val numberOfTrips: Int?

    @SerializerProperty("maximumDiscountAvailable")
    val maximumAvailableDiscount: Double?

    @SerializerProperty("overallScore")
    val overallScore: Double?

    init {
        // dateAssessmentStarted can still be set from inside the module after construction; the
        // other fields are fixed.
        this.dateAssessmentStarted = DateTransformer().transformFromJSON(map["assessmentPeriodStartUtc"]) as? Date
        // Only Double values pass, so a discount decoded as an Int, such as 10, reads as null.
        this.currentDiscount = map["currentDiscount"] as? Double
        // Any number is widened to Long; a missing or non-numeric value leaves null.
        this.userId = (map["userId"] as? Number)?.toLong()
        this.id = (map["id"] as? Number)?.toLong()
        // kmOfDriving is converted to metres, as in the driving summaries.
        this.distanceDriven = DistanceTransformer().transformFromJSON(map["kmOfDriving"]) as? Double
        // Only an Int passes, so a count decoded as Long or Double becomes null, unlike userId and
        // id, which accept any Number.
        this.numberOfTrips = map["numberOfTrips"] as? Int
        this.maximumAvailableDiscount = map["maximumDiscountAvailable"] as? Double
        this.projectedDiscount = map["projectedDiscount"] as? Double
        this.overallScore = map["overallScore"] as? Double
    }
}
