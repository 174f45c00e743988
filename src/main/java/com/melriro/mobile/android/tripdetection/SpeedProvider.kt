package com.melriro.mobile.android.tripdetection

import android.content.Context
import android.location.Location
import com.norsatia.android.location.LocationProvider
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.provider.Recordable
import com.norsatia.android.timekeeper.TimeKeeper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Recording of speed values of the GPS detected current location
 */
class SpeedProvider : BaseProvider() {

    private val scope by lazy { CoroutineScope(Dispatchers.IO) }

    // Interface to do simple, private location updates
    private var locationProvider: LocationProvider? = null

    // Coroutine Job that updates the location
    private var locationUpdateJob: Job? = null

    // Location last detected. Need to remember it to compute speed
    internal var mLastLocation: Location? = null

    /**
     * The base provider is started before location collection begins, so it is already set up when
     * the first update arrives.
     */
    override fun start(context: Context) {
        super.start(context)
        startListeningForLocations(context)
    }

    override fun stop() {
        super.stop()
        stopListeningForLocations()
    }

    /**
     * Starts listening for locations
     */
    private fun startListeningForLocations(context: Context) {
        // Fetch the location provider
        if (locationProvider == null) {
            // The provider is fetched once and kept across stop and start cycles.
            locationProvider = LocationProviderManager.locationProvider
        }
        // Cancelling any earlier job first means a repeated start leaves only one collector
        // running.
        stopListeningForLocations()
        locationUpdateJob = scope.launch {
            locationProvider?.subscribeToLocationUpdates(context)?.collect {
                // The speed may be missing, then try to guesstimate it
                val updatedLocation = SpeedSpoofer.guessSpeedIfMissing(mLastLocation, it)
                onLocationChanged(updatedLocation)
            }
        }
    }

    private fun stopListeningForLocations() {
        locationUpdateJob?.cancel()
        locationUpdateJob = null
    }

    /**
     * mLastLocation is only updated while a listener is set, so speed guessing only compares
     * against locations that were reported.
     */
    fun onLocationChanged(location: Location) {
        if (mListener != null) {
            if (location.hasSpeed()) { //TODO check correct source for speed
                // m/s converted to km/h
                mListener?.dataUpdated(
                    ShortDoubleArrayRecord(
                        doubleArrayOf(location.speed * 3.6),
                        Recordable.VSS,
                        TimeKeeper.timeTracker.currentTimeMillis()
                    )
                )
            } else {
                // The value -3.6 is -1 m/s after the same ×3.6 conversion, and it is written when
                // the location has no speed.
                mListener?.dataUpdated(
                    ShortDoubleArrayRecord(
                        doubleArrayOf(-3.6),
                        Recordable.VSS,
                        TimeKeeper.timeTracker.currentTimeMillis()
                    )
                )
            }
            mLastLocation = location
        }
    }
}
