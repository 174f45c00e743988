/*
 * Turns location updates into a driving or not-driving state, based on distance covered while
 * moving and on leaving a radius around the first moving fix. start clears the counters and
 * launches a coroutine on the IO dispatcher that collects fixes. Each fix has its speed filled in
 * by SpeedSpoofer before use. stop cancels that coroutine and clears the same counters.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import android.location.Location
import androidx.annotation.VisibleForTesting
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.log.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Checks if a minimum distance has been travelled while moving and the device has left a minimum
 * radius around the first moving location.
 */
class DistancePassedDetector(
    private val minimumDistance: Float = 100f,
    internal val minimumRadiusDistance: Float = 100f,
    private val detectorMode: Int = MODE_DISTANCE
) : DrivingDetector() {

    companion object {
        val MODE_SPEED = 0
        val MODE_DISTANCE = 1
    }

    internal val LOG_TAG = DistancePassedDetector::class.java.simpleName

    var currentDistance = 0f
        @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
        set

    var radiusDistancePassed = false
        @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
        set

    var lastPoint: Location? = null
    var initialLocation: Location? = null

    private var locationJob: Job? = null

    internal var scope = lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * Both conditions must hold: for example, 150 m travelled while still 80 m from
     * initialLocation gives false.
     */
    fun isDistancePassed() = currentDistance >= minimumDistance && radiusDistancePassed

    override fun start(context: Context, timestamp: Long, params: List<Any>) {
        Log.d(
            LOG_TAG,
            "Start distance passed detector with $minimumDistance, $minimumRadiusDistance, $detectorMode"
        )
        reset()
        locationJob = scope.value.launch {
            // If no flow is returned, the coroutine ends and no state is ever reported.
            val flow =
                LocationProviderManager.locationProvider
                    .subscribeToLocationUpdates(context) ?: return@launch

            flow.collect { location ->
                val spoofedLocation = SpeedSpoofer.guessSpeedIfMissing(lastPoint, location)
                // Fixes at speed 1 or below add no distance and report nothing, but they still
                // become lastPoint, so the next moving fix is measured from them.
                if (spoofedLocation.speed > 1f) {
                    // The first fix after a reset adds 0, because lastPoint is null.
                    currentDistance += lastPoint?.distanceTo(spoofedLocation) ?: 0f
                    if (!radiusDistancePassed) {
                        // The first moving fix becomes the radius centre, and once the radius is
                        // passed it stays passed until reset.
                        if (initialLocation == null) {
                            initialLocation = spoofedLocation
                        } else if (spoofedLocation.distanceTo(initialLocation!!) > minimumRadiusDistance) {
                            radiusDistancePassed = true
                            Log.d(LOG_TAG, "Radius passed")
                        }
                    }
                    // No state is reported for the first fix after a reset.
                    if (lastPoint != null) {
                        if (isDistancePassed()) {
                            onState(STATE_DRIVING)
                        } else {
                            onState(STATE_NOT_DRIVING)
                        }
                    }
                }
                lastPoint = spoofedLocation
            }
        }
    }

    override fun stop(context: Context) {
        Log.d(LOG_TAG, "Stop distance passed detector")
        locationJob?.cancel()
        locationJob = null
        reset()
    }

    override fun reset() {
        currentDistance = 0f
        radiusDistancePassed = false
        lastPoint = null
        initialLocation = null
    }
}
