/*
 * Parses a driver/passenger detection block into a status and two trip counts.
 */
package com.melriro.mobile.android.portal.drivingsummary

import com.melriro.mobile.android.portal.serializer.DriverPassengerDetectionStatusTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty

class DriverDetection(map: Map<String, Any>) {
    @SerializerProperty("numberOfDriverTrips")
    val numberOfDriverTrips: Int?

    @SerializerProperty("minimumNumberOfDriverTrips")
    val minimumNumberOfDriverTrips: Int?

    @SerializerProperty(value = "status", transformer = DriverPassengerDetectionStatusTransformer::class)
    val status: Status?

    init {
        // Status is whatever the transformer maps the raw value to; any result that is not a
        // Status leaves it null.
        this.status = DriverPassengerDetectionStatusTransformer().transformFromJSON(map["status"]) as? Status
        // Counts default to 0 when absent or not an Int, so they are never null despite their
        // nullable types.
        this.numberOfDriverTrips = map["numberOfDriverTrips"] as? Int ?: 0
        this.minimumNumberOfDriverTrips = map["minimumNumberOfDriverTrips"] as? Int ?: 0
    }

    public enum class Status {
        IN_TRAINING,
        TRAINED
    }
}
