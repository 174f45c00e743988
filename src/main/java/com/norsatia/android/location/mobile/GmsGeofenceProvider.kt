/*
 * Wraps Google Play Services geofencing in the Ds geofence provider interfaces. Each addGeofence
 * call on a GmsGeofenceRequest puts a circular, never-expiring fence into one shared
 * GeofencingRequest.Builder. startUpdates then registers them all under the pending intent from
 * getPendingIntent, and stopUpdates removes them by that same intent. Intents that arrive later
 * become DsGeofenceResult objects, which read the GeofencingEvent and keep a one-line summary for
 * toString. Both add and remove report back through the success and failure listeners.
 */
package com.norsatia.android.location.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import com.norsatia.android.location.DsGeofence
import com.norsatia.android.location.DsGeofenceProvider
import com.norsatia.android.location.DsGeofenceRequest
import com.norsatia.android.log.Log
import com.norsatia.android.provider.DsProviderPermission
import com.norsatia.android.provider.mobile.AbstractProvider
import com.norsatia.android.provider.mobile.AbstractProviderRequest
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

class GmsGeofenceProvider : AbstractProvider<DsGeofence>(), DsGeofenceProvider {

    override fun createRequest(): GmsGeofenceRequest = GmsGeofenceRequest()

    override fun parseResult(intent: Intent): DsGeofence = DsGeofenceResult(intent)

    class GmsGeofenceRequest : AbstractProviderRequest<DsGeofence, GmsGeofenceRequest>(), DsGeofenceRequest {

        // Shared by every addGeofence call, so the initial trigger set by the last call applies to
        // the whole request.
        private val geofencingRequestBuilder = GeofencingRequest.Builder()

        override fun getRequiredPermissions(): List<DsProviderPermission> = listOf(
            DsProviderPermission.GOOGLE_PLAY,
            DsProviderPermission.LOCATION,
            DsProviderPermission.LOCATION_BACKGROUND,
            DsProviderPermission.LOCATION_ENABLED
        )

        // Copies only latitude and longitude from the Location, so its altitude and accuracy are
        // ignored.
        override fun addGeofence(
            id: String, location: Location, radius: Float,
            isEnter: Boolean, triggerImmediately: Boolean
        ): DsGeofenceRequest =
            addGeofence(id, location.latitude, location.longitude, radius, isEnter, triggerImmediately)

        override fun addGeofence(
            id: String, latitude: Double, longitude: Double, radius: Float,
            isEnter: Boolean, triggerImmediately: Boolean
        ): DsGeofenceRequest {
            // Each fence watches a single transition: ENTER when isEnter is true, otherwise EXIT.
            geofencingRequestBuilder
                .setInitialTrigger(getInitialTrigger(isEnter, triggerImmediately))
                .addGeofence(
                    Geofence.Builder()
                        .setRequestId(id)
                        .setTransitionTypes(if (isEnter) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setCircularRegion(latitude, longitude, radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build()
                )
            return this
        }

        // Uses the opposite transition as initial trigger unless the geofence should fire immediately
        private fun getInitialTrigger(isEnter: Boolean, triggerImmediately: Boolean): Int =
            if (triggerImmediately) {
                // With isEnter=true and triggerImmediately=true, this recurses with isEnter=false
                // and returns INITIAL_TRIGGER_ENTER, so a device already inside fires at once.
                // With triggerImmediately=false it returns INITIAL_TRIGGER_EXIT, which the
                // ENTER-only fence does not listen for.
                getInitialTrigger(!isEnter, false)
            } else {
                if (isEnter)
                    GeofencingRequest.INITIAL_TRIGGER_EXIT
                else
                    GeofencingRequest.INITIAL_TRIGGER_ENTER
            }

        override fun parseResult(intent: Intent): DsGeofence = GmsGeofenceProvider.DsGeofenceResult(intent)

        // Nothing here checks the permissions listed by getRequiredPermissions, so the caller must
        // have them granted before calling.
        @SuppressLint("MissingPermission")
        override fun startUpdates(context: Context, logMessage: String?) {
            // Builds a fresh GeofencingRequest from every fence added so far, each time this is
            // called.
            LocationServices.getGeofencingClient(context)
                .addGeofences(geofencingRequestBuilder.build(), getPendingIntent(context))
                .addOnSuccessListener {
                    // A null logMessage is logged as the text "null".
                    Log.d(LOG_TAG, "$logMessage set")
                    getSuccessListener()?.onSuccess()
                }
                .addOnFailureListener { exception ->
                    Log.e(LOG_TAG, "$logMessage not set", exception)
                    getFailureListener()?.onFailure(exception)
                }
        }

        override fun stopUpdates(context: Context, logMessage: String?) {
            // Removes every fence registered with this pending intent, not only the ones in this
            // builder.
            LocationServices.getGeofencingClient(context)
                .removeGeofences(getPendingIntent(context))
                .addOnSuccessListener {
                    Log.d(LOG_TAG, "$logMessage removed")
                    getSuccessListener()?.onSuccess()
                }
                .addOnFailureListener { exception ->
                    Log.e(LOG_TAG, "$logMessage not removed", exception)
                    getFailureListener()?.onFailure(exception)
                }
        }

        private companion object {
            private val LOG_TAG = GmsGeofenceRequest::class.java.simpleName
        }
    }

    class DsGeofenceResult(intent: Intent) : DsGeofence() {
        /**
         * Set on every path through init, including the catch branch, so toString always has a
         * value.
         */
        private var formatted: String

        init {
            try {
                val event = GeofencingEvent.fromIntent(intent)

                // If any read from here on throws, the fields set before the failure keep their
                // values and hasError becomes true.
                hasError = event.hasError()
                isEnter = event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                location = event.triggeringLocation

                formatted = if (hasError) {
                    "Geofence error: ${event.errorCode}"
                } else {
                    // isEnter is false for both EXIT and DWELL; only this summary tells the two
                    // apart.
                    val eventName = when (event.geofenceTransition) {
                        Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT"
                        Geofence.GEOFENCE_TRANSITION_DWELL -> "DWELL"
                        else -> "ENTER"
                    }

                    // Request ids joined with commas, for example fences "home" and "work" give
                    // "home,work".
                    val ids = event.triggeringGeofences.joinToString(",") { it.requestId }
                    "Geofence event type=$eventName ids=$ids"
                }
            } catch (e: Exception) {
                // Any exception while reading the intent marks the result as an error instead of
                // passing the exception on.
                hasError = true
                formatted = "Invalid geofence Intent"
            }
        }

        override fun toString(): String = formatted
    }
}
