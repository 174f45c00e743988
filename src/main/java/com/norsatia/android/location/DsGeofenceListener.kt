/*
 * Lambda-friendly update listener typed to DsGeofence results.
 */
package com.norsatia.android.location

import com.norsatia.android.provider.GenericProviderRequest

fun interface DsGeofenceListener : GenericProviderRequest.OnUpdateListener<DsGeofence>
