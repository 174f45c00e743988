/*
 * Maps trip purposes between JSON strings and Trip.Purpose, so only PERSONAL and BUSINESS survive
 * a round trip.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.trip.Trip

internal class TripPurposeTransformer : Transformer {
    /**
     * An unlisted string gives UNKNOWN, while a non-string or null gives null.
     */
    override fun transformFromJSON(value: Any?): Any? = when (value) {
        "PERSONAL" -> Trip.Purpose.PERSONAL
        "BUSINESS" -> Trip.Purpose.BUSINESS
        is String -> Trip.Purpose.UNKNOWN
        else -> null
    }

    override fun transformToJSON(value: Any?): Any? = when (value) {
        Trip.Purpose.PERSONAL -> "PERSONAL"
        Trip.Purpose.BUSINESS -> "BUSINESS"
        is Trip.Purpose -> null
        else -> null
    }
}
