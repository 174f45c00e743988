package com.melriro.mobile.android.portal.trip

import com.melriro.mobile.android.portal.URLComposer
import com.melriro.mobile.android.portal.serializer.TransportModeTransformer
import com.melriro.mobile.android.portal.serializer.TripPurposeTransformer

/**
 * Creates paths for resource trip update.
 * @param tripID ID of trip whose data should be updated.
 * @param transportMode New trip transport mode.
 * @param purpose New trip purpose.
 */
class TripUpdateComposer(val tripID: String,
                         val transportMode: TransportMode?,
                         val purpose: Trip.Purpose?) : URLComposer {
    /**
     * Path of resource trip.
     */
    override fun createPath(userID: String) = "trips/${tripID}"

    /**
     * Query for updating a single resource trip; null when there is nothing to update.
     */
    override val query: String? get() {
        // Both transformers run even when their input is null. A value is only used if its field
        // is set.
        val transportModeValue = TransportModeTransformer().transformToJSON(transportMode)
        val purposeValue = TripPurposeTransformer().transformToJSON(purpose)

        // Null means there is nothing to update. When both fields are set, transportMode comes
        // first.
        return when {
            transportMode != null && purpose != null -> "transportMode=${transportModeValue}&purpose=${purposeValue}"
            transportMode != null -> "transportMode=${transportModeValue}"
            purpose != null -> "purpose=${purposeValue}"
            else -> null
        }
    }
}
