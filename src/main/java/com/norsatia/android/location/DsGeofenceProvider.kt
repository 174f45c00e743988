/*
 * Specializes the generic provider to geofences: it builds geofence requests and parses delivered
 * Intents into DsGeofence results.
 */
package com.norsatia.android.location

import android.content.Intent

import com.norsatia.android.provider.GenericProvider

interface DsGeofenceProvider : GenericProvider<DsGeofence> {
    override fun createRequest(): DsGeofenceRequest
    override fun parseResult(intent: Intent): DsGeofence
}
