/*
 * Runs under the lock of trip.records, so no record can be added between the sort and the rewrite.
 * The distance is the sum of straight-line distances between consecutive location fixes, taken in
 * time order.
 */
package com.melriro.mobile.android.tripdetection

import android.location.Location
import com.norsatia.android.provider.Recordable
import java.util.Locale

/**
 * Finishes a recorded trip in place: orders the records by time, measures the distance and
 * frames them with the trip's start, transport mode, user and end records.
 */
internal class PostProcessor(private val configuration: Configuration?, private val trip: Trip) {

    fun postProcess(): Trip {
        synchronized(trip.records) {
            // A sorted copy that keeps arrival order for equal timestamps; it survives the clear
            // below.
            val records = trip.records.sortedBy { it.timestamp }
            var distance = 0f
            var last: Location? = null
            for (record in records) {
                if (record is LocationRecordProvider.LocationRecord) {
                    // The first fix only sets last; for example, three fixes 100 m apart give 200
                    // m.
                    last?.let { distance += it.distanceTo(record.location) }
                    last = record.location
                }
            }
            trip.distance = distance

            val start = trip.tripStartTime
            // Falls back to the last record's time, then to the start when there are no records.
            val end = if (trip.tripEndTime != 0L) trip.tripEndTime else records.lastOrNull()?.timestamp ?: start
            trip.records.clear()
            trip.records.add(StringRecord(Recordable.TRIP_START, trip.tripId, start))
            trip.records.add(StringRecord(Recordable.TRANSPORT_MODE, trip.transportMode.name, start))
            configuration?.let {
                trip.records.add(StringRecord(Recordable.USER_INFO, "${it.userName},${it.userID}", start))
            }
            trip.records.addAll(records)
            // Locale.US keeps the decimal dot: 1234.56 m is written as 1234.6.
            trip.records.add(StringRecord(Recordable.TRIP_END, String.format(Locale.US, "%.1f", distance), end))
        }
        return trip
    }
}
