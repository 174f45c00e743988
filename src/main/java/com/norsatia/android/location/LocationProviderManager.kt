/*
 * Process-wide, reassignable holders for the active location and geofence providers, defaulting to
 * the Gms implementations.
 */
package com.norsatia.android.location

import com.norsatia.android.location.mobile.GmsGeofenceProvider
import com.norsatia.android.location.mobile.GmsLocationProvider

object LocationProviderManager {
    var locationProvider: LocationProvider = GmsLocationProvider()

    var geofenceProvider: DsGeofenceProvider = GmsGeofenceProvider()
}
