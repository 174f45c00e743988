/*
 * Mutable data for one trip, in which a start or end time of 0 means unset.
 */
package com.melriro.mobile.android.tripdetection

import com.norsatia.android.provider.Recordable

/**
 * The records of one trip. Records arrive from several threads, so adding, post-processing and
 * writing the CSV all hold the lock of [records].
 */
class Trip {
    var tripId: String = ""
    var tripStartTime: Long = 0
    var tripEndTime: Long = 0

    /** Metres travelled between the location records; set by the post-processing. */
    var distance: Float = 0f
    var transportMode: TransportMode = TransportMode.UNKNOWN
    /**
     * Code outside addRecord and toCsvString must hold this list's lock itself, as PostProcessor
     * does.
     */
    val records: MutableList<Recordable> = ArrayList()

    fun addRecord(r: Recordable) {
        synchronized(records) { records.add(r) }
    }

    /** One line "type,timestamp,payload" per record. */
    fun toCsvString(): String = synchronized(records) {
        // For example, type 3 at time 1000 with payload x gives 3,1000,x, and a null payload
        // leaves the last field empty.
        records.joinToString("\n") { "${it.recordType},${it.timestamp},${it.payload ?: ""}" }
    }

    /**
     * Separate from the portal's TransportMode; TripManager looks values up by name, ignoring
     * case.
     */
    enum class TransportMode {
        DRIVER, PASSENGER, TRAIN, BUS, AIRPLANE, TAXI, MOTORCYCLE, BOAT, WALK, BICYCLE, PUBLIC_TRANSIT, UNKNOWN
    }
}
