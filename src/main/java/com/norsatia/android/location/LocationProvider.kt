/*
 * Base for location sources: each subclass exposes updates as a SharedFlow, and the class holds a
 * mutable last known location.
 */
package com.norsatia.android.location

import android.content.Context
import android.location.Location

import com.google.android.gms.location.LocationRequest

import kotlinx.coroutines.flow.SharedFlow

abstract class LocationProvider {
    var lastKnownLocation: Location? = null

    /**
     * The return value is nullable, so callers must handle a missing flow. A null request lets the
     * subclass choose its own settings.
     */
    abstract fun subscribeToLocationUpdates(context: Context, locationRequest: LocationRequest? = null): SharedFlow<Location>?

    companion object {
        const val GPS_INTERVAL: Long = 1000
        const val GPS_MAX_RATE: Long = 100
        private val TAG = LocationProvider::class.java.simpleName
    }
}
