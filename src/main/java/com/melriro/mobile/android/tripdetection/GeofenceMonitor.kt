/*
 * Runs geofence-based motion detection for a trip monitor. start enables GeofenceBroadcastReceiver
 * and puts a listener into its shared static slot that reports motion as 1. It then re-arms the
 * saved parking geofence, if there is one, and asks GeofenceLocationFinder to place a geofence at
 * the current location. stop cancels the "Geofence" updates, disables the receiver and clears the
 * listener, so any later broadcast is logged as a missed trip start.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context

import com.norsatia.android.location.DsGeofenceListener
import com.norsatia.android.location.DsGeofenceRequest
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.log.Log

/**
 * Detects motion through a geofence set at the current location.
 */
class GeofenceMonitor(
    private val initialGeofenceRadius: Float,
    private val callbacks: GTACallbacks?,
) : Monitor() {

    companion object {
        private val LOG_TAG = GeofenceMonitor::class.java.simpleName

        /**
         * Both GeofenceLocationFinder and stop build their requests here, so adds and cancels
         * point at the same receiver and action.
         */
        internal fun createGeofenceRequest(callbacks: GTACallbacks?): DsGeofenceRequest {
            return LocationProviderManager
                .geofenceProvider
                .createRequest()
                .setUpdateListener(
                    GeofenceBroadcastReceiver.GEOFENCE_BROADCAST_ACTION,
                    GeofenceBroadcastReceiver::class.java,
                )
                .setOnSuccessListener {
                    // The elvis to Unit keeps the lambda returning Unit when callbacks is null.
                    callbacks?.onSuccess() ?: Unit
                }
                .setOnFailureListener {
                    callbacks?.onFailure(TripDetectionStatus(TripDetectionStatus.GEOFENCE_NOT_AVAILABLE)) ?: Unit
                }
        }
    }

    /**
     * The array is empty because events come through GeofenceBroadcastReceiver instead.
     */
    override fun getIntentFilterActions(): Array<String> = arrayOf()

    override fun start(
        context: Context,
        timestamp: Long,
        params: List<Any>,
    ) {
        Log.d(LOG_TAG, "Start geofence monitor")
        enableReceiver(context, GeofenceBroadcastReceiver::class.java)
        // This is set before any geofence is requested, so an early broadcast finds a listener
        // instead of being logged as a missed trip start.
        GeofenceBroadcastReceiver.geofenceCallback = DsGeofenceListener {
            mMonitorCallbacks?.onMotionDetected(this, 1)
        }

        // Use the saved parking location as the first geofence.
        val parkingLocation = LocationUtility.loadParkingLocation(context)
        if (parkingLocation != null) {
            LocationUtility.setParkingGeofence(context, parkingLocation)
        }

        GeofenceLocationFinder.setGeofenceAtCurrentLocation(context, initialGeofenceRadius, callbacks) // Continue with new/updated location
    }

    override fun stop(context: Context) {
        Log.d(LOG_TAG, "Stop geofence monitor")
        createGeofenceRequest(callbacks)
            .cancelUpdates(context, "Geofence")
        disableReceiver(context, GeofenceBroadcastReceiver::class.java)
        GeofenceBroadcastReceiver.geofenceCallback = null
    }
}
