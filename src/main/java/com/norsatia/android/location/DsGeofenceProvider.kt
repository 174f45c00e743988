package com.norsatia.android.location

import android.content.Intent

import com.norsatia.android.provider.GenericProvider

interface DsGeofenceProvider : GenericProvider<DsGeofence> {
    fun createRequest(): DsGeofenceRequest
    /**
     * Turns a delivered broadcast Intent into a DsGeofence result.
     */
    fun parseResult(intent: Intent): DsGeofence
}
