/*
 * Maps the JSON statuses "FINISHED" and "STARTED" to COMPLETE and IN_PROGRESS, and back.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.trip.Trip

internal class TripStatusTransformer : Transformer {
    /**
     * An unlisted string gives UNKNOWN; a non-string gives null. UNKNOWN writes back as null.
     */
    override fun transformFromJSON(value: Any?): Any? = when (value) {
        "FINISHED" -> Trip.Status.COMPLETE
        "STARTED" -> Trip.Status.IN_PROGRESS
        is String -> Trip.Status.UNKNOWN
        else -> null
    }

    override fun transformToJSON(value: Any?): Any? = when (value) {
        Trip.Status.COMPLETE -> "FINISHED"
        Trip.Status.IN_PROGRESS -> "STARTED"
        else -> null
    }
}
