/*
 * Builder-style geofence request where every method returns the request itself, so calls can be
 * chained. Geofences are added, a delivery target and success or failure listeners are set, and
 * then updates are requested or cancelled. The overrides narrow the generic return type to
 * DsGeofenceRequest, so a chain keeps access to addGeofence.
 */
package com.norsatia.android.location

import android.content.BroadcastReceiver
import android.content.Context
import android.location.Location

import com.norsatia.android.provider.GenericProviderRequest

interface DsGeofenceRequest : GenericProviderRequest<DsGeofence> {
    /**
     * The center is given as raw coordinates, and the overload below takes a Location instead.
     * triggerImmediately defaults to false, so callers may omit it.
     */
    fun addGeofence(id: String, latitude: Double, longitude: Double, radius: Float, isEnter: Boolean, triggerImmediately: Boolean = false): DsGeofenceRequest
    fun addGeofence(id: String, location: Location, radius: Float, isEnter: Boolean, triggerImmediately: Boolean = false): DsGeofenceRequest
    /**
     * Both start and cancel need a Context, and the log message may be null.
     */
    override fun requestUpdates(context: Context, logMessage: String?): DsGeofenceRequest
    override fun cancelUpdates(context: Context, logMessage: String?): DsGeofenceRequest
    override fun setUpdateListener(action: String, manifestReceiverClass: Class<out BroadcastReceiver>): DsGeofenceRequest // updates go to a receiver declared in the manifest
    override fun setUpdateListener(action: String, updateListener: GenericProviderRequest.OnUpdateListener<DsGeofence>?): DsGeofenceRequest // updates go to a listener registered at runtime
    override fun setOnSuccessListener(onSuccessListener: GenericProviderRequest.OnSuccessListener): DsGeofenceRequest
    override fun setOnFailureListener(onFailureListener: GenericProviderRequest.OnFailureListener): DsGeofenceRequest
}
