/*
 * Places geofences through GeofenceMonitor, either at a parking spot or at the last known
 * position. It also keeps the parking spot in ImsPreferences as SavedLocation JSON. Saving comes
 * before the parking geofence request, so passing null clears the stored spot without adding a
 * geofence. loadParkingLocation reads back what saveParkingLocation wrote.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import android.location.Location
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.location.SavedLocation
import com.norsatia.android.log.Log
import kotlin.jvm.JvmStatic

object LocationUtility {
    private val LOG_TAG = LocationUtility::class.java.simpleName
    private const val TEST_GEOFENCE_ID = "DriveSync.TEST"
    private const val PARKING_GEOFENCE_ID = "DriveSync.PARKING"
    private const val PARKING_PREF_KEY = "ims.sdk.parking.location"
    /**
     * Passed as the radius for both the parking and the immediate geofence.
     */
    private const val PARKING_GEOFENCE_RADIUS = 20f


    @Deprecated("Use the actual last location from the trip instead")
    @JvmStatic
    fun setParkingGeofence(context: Context) {
        // If no last fix exists, nothing is saved or cleared. Calling the two-argument overload
        // with null clears the stored spot instead.
        val location: Location? = LocationProviderManager.locationProvider.lastKnownLocation
        if (location != null) {
            setParkingGeofence(context, location)
        }
    }

    @JvmStatic
    fun setParkingGeofence(context: Context, lastParking: Location?) {
        // Runs even for null, which stores null under the key.
        saveParkingLocation(context, lastParking)
        if (lastParking != null) {
            Log.d(LOG_TAG, "Set parking geofence at lat=" + lastParking.latitude
                    + ", lon=" + lastParking.longitude)
            GeofenceMonitor.createGeofenceRequest(null)
                    .addGeofence(PARKING_GEOFENCE_ID, lastParking,
                            PARKING_GEOFENCE_RADIUS, true)
                    .requestUpdates(context, "Parking geofence '$PARKING_GEOFENCE_ID'")
        }
    }

    @JvmStatic
    fun setImmediateGeofence(context: Context) {
        // Uses the provider's last known fix, which may be stale; with no fix the call does
        // nothing.
        val myLocation: Location? = LocationProviderManager.locationProvider.lastKnownLocation
        if (myLocation != null) {
            Log.d(LOG_TAG, "Set immediate geofence at lat=" + myLocation.latitude
                    + ", lon=" + myLocation.longitude)
            GeofenceMonitor.createGeofenceRequest(null)
                    .addGeofence(TEST_GEOFENCE_ID, myLocation,
                            PARKING_GEOFENCE_RADIUS, true, true)
                    .requestUpdates(context, "Test geofence '$TEST_GEOFENCE_ID'")
        }
    }

    @JvmStatic
    fun saveParkingLocation(context: Context, loc: Location?) {
        ImsPreferences.putString(context, PARKING_PREF_KEY, if (loc != null) SavedLocation.fromLocation(loc).json else null)
    }

    @JvmStatic
    fun loadParkingLocation(context: Context): Location? {
        val json: String? = ImsPreferences.getString(context, PARKING_PREF_KEY)
        // Returns null when nothing is stored or when null was saved.
        return if (json != null) SavedLocation.fromJson(json).location else null
    }
}
