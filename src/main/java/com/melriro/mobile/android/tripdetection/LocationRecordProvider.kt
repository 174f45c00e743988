/*
 * Turns each location update from the shared location provider into a GPS record, first passing
 * the fix and the previous one through SpeedSpoofer.guessSpeedIfMissing. The resulting flow is
 * shared on an IO scope, so all collectors read one upstream subscription. previousLocation
 * carries the last emitted fix into the next update.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import android.location.Location
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.provider.RecordProvider
import com.norsatia.android.provider.Recordable
import com.norsatia.android.timekeeper.TimeKeeper
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

internal class LocationRecordProvider: RecordProvider {

    /**
     * Holds the fix emitted last. It is internal and mutable, so code elsewhere in the module can
     * reset it.
     */
    internal var previousLocation: Location? = null

    private val scope by lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * The timestamp defaults to TimeKeeper time when the record is built, not the fix time. The
     * payload order is lat, lon, bearing, a literal 1, accuracy, speed, altitude, accuracy.
     * Locale.US keeps '.' as the decimal sign so commas only split fields. For example, 10 m/s
     * prints as 36.0.
     */
    class LocationRecord(val location: Location, override val timestamp: Long = TimeKeeper.timeTracker.currentTimeMillis(), override val recordType: Int = Recordable.GPS
    ) : Recordable {
        // Speed is reported in km/h
        override val payload: String
            get() = String.format(Locale.US,
                    "%.6f,%.6f,%.1f,1,%.1f,%.1f,%.1f,%.1f",
                    location.latitude,
                    location.longitude,
                    location.bearing,
                    location.accuracy,
                    location.speed * 3.6,
                    location.altitude,
                    location.accuracy)
    }

    /**
     * WhileSubscribed starts the upstream with the first collector and stops it after the last one
     * leaves. With replay 0, late collectors miss earlier records. A null subscription completes
     * without emitting. Each call builds a new shared flow.
     */
    override fun subscribeToRecords(context: Context): SharedFlow<Recordable> = flow {
        LocationProviderManager.locationProvider.subscribeToLocationUpdates(context)?.collect {
            val location = SpeedSpoofer.guessSpeedIfMissing(previousLocation, it)
            emit(LocationRecord(location))
            // Set after emit, so the next fix is compared with this one.
            previousLocation = location
        }
    }.shareIn(scope, SharingStarted.WhileSubscribed(), 0)

}
