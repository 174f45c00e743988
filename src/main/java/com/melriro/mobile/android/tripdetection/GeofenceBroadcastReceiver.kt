package com.melriro.mobile.android.tripdetection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.norsatia.android.location.DsGeofenceListener
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.log.DsLogManager
import com.norsatia.android.log.Log

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private val LOG_TAG = GeofenceBroadcastReceiver::class.java.simpleName

        const val GEOFENCE_BROADCAST_ACTION = "c.i.gta.geofence"

        // Set by the geofence monitor when it starts and cleared when it stops. A broadcast that
        // arrives while it is unset is reported as a missed trip start.
        internal var geofenceCallback: DsGeofenceListener? = null
    }


    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Parsing happens only while a listener is set; otherwise the broadcast counts as a missed
        // trip start.
        if (geofenceCallback != null) {
            val result = LocationProviderManager.geofenceProvider.parseResult(intent)
            if (!result.hasError) {
                Log.i(LOG_TAG, "Received activity broadcast ${intent.action}: $result")
                // The safe call re-reads the shared callback, which stop can clear at any time.
                geofenceCallback?.onUpdate(result)
            } else {
                Log.e(LOG_TAG, "Ignoring ${intent.action} broadcast: $result")
            }
        } else {
            Log.e(LOG_TAG, TripStartMissedException().toString())
            // Throws only in diagnostic mode; otherwise the missed start is just logged.
            if (DsLogManager.isDiagnosticMode) {
                throw TripStartMissedException()
            }
        }
    }
}
