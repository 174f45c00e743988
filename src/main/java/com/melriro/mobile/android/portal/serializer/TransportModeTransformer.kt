/*
 * Maps transport mode names to TransportMode values and back. Most names match one to one, but
 * "CAR_PASSENGER" pairs with PASSENGER and "PUBLIC_TRANSPORTATION" pairs with PUBLIC_TRANSIT.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.trip.TransportMode

internal class TransportModeTransformer : Transformer {
    /**
     * Any unlisted string, a non-string or null becomes UNKNOWN, never null.
     */
    override fun transformFromJSON(value: Any?): Any? = when (value) {
        "DRIVER" -> TransportMode.DRIVER
        "CAR_PASSENGER" -> TransportMode.PASSENGER
        "TRAIN" -> TransportMode.TRAIN
        "BUS" -> TransportMode.BUS
        "AIRPLANE" -> TransportMode.AIRPLANE
        "TAXI" -> TransportMode.TAXI
        "MOTORCYCLE" -> TransportMode.MOTORCYCLE
        "BOAT" -> TransportMode.BOAT
        "WALK" -> TransportMode.WALK
        "BICYCLE" -> TransportMode.BICYCLE
        "PUBLIC_TRANSPORTATION" -> TransportMode.PUBLIC_TRANSIT
        else -> TransportMode.UNKNOWN
    }

    /**
     * UNKNOWN, null or any non-TransportMode gives "OTHER", which reads back as UNKNOWN.
     */
    override fun transformToJSON(value: Any?): Any? = when (value) {
        TransportMode.DRIVER -> "DRIVER"
        TransportMode.PASSENGER -> "CAR_PASSENGER"
        TransportMode.TRAIN -> "TRAIN"
        TransportMode.BUS -> "BUS"
        TransportMode.AIRPLANE -> "AIRPLANE"
        TransportMode.TAXI -> "TAXI"
        TransportMode.MOTORCYCLE -> "MOTORCYCLE"
        TransportMode.BOAT -> "BOAT"
        TransportMode.WALK -> "WALK"
        TransportMode.BICYCLE -> "BICYCLE"
        TransportMode.PUBLIC_TRANSIT -> "PUBLIC_TRANSPORTATION"
        else -> "OTHER"
    }
}
