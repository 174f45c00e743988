/*
 * Portal-side travel modes; Trip.TransportMode in tripdetection is a separate enum with the same
 * names.
 */
package com.melriro.mobile.android.portal.trip

/**
 * How a trip was travelled; see TransportModeTransformer for the wire names.
 */
enum class TransportMode {
    DRIVER,
    PASSENGER,
    TRAIN,
    BUS,
    AIRPLANE,
    TAXI,
    MOTORCYCLE,
    BOAT,
    WALK,
    BICYCLE,
    PUBLIC_TRANSIT,
    UNKNOWN
}
