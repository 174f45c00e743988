package com.melriro.mobile.android.tripdetection

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build

import androidx.annotation.VisibleForTesting

import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.location.SavedLocation
import com.norsatia.android.log.Log
import com.norsatia.android.timekeeper.TimeKeeper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * In order to add a geofence, we first need to get the current location.  If location is already
 * available, we'll go ahead and set it right away; otherwise we wait for the first location update.
 * If the location isn't accurate enough, we'll set an alarm to try this again later.
 */
class GeofenceLocationFinder : BroadcastReceiver() {
    companion object {
        private val LOG_TAG = GeofenceLocationFinder::class.java.simpleName

        // The ID that we're going to use for our single geofence regardless of how many geofence updates
        // come in.
        private const val LAST_UPDATED_LOCATION_ID = "geo_id_0"

        /**
         * Used only when the alarm intent lacks the radius extra.
         */
        private const val DEFAULT_RADIUS = 50F

        private const val GEOFENCE_LOCATION_PREF = "ims.sdk.current.geofence"
        private const val EXTRA_INITIAL_RADIUS = "initialRadius"
        private const val ACTION_GEOFENCE_LOCATION_ALARM = "ims.sdk.ACTION_GEOFENCE_LOCATION_ALARM"

        /**
         * Tries to set a geofence at the current location, if known.  If the location comes back with
         * less than the required accuracy, then we will try to get it again.
         */
        internal fun setGeofenceAtCurrentLocation(
            context: Context,
            initialRadius: Float,
            callbacks: GTACallbacks?,
        ) {
            val lastKnownLocation = LocationProviderManager
                .locationProvider
                .lastKnownLocation

            if (lastKnownLocation != null) {
                handleLastLocation(context, lastKnownLocation, initialRadius, callbacks)
            } else {
                // With no last known location, wait on IO for one update. cancel() ends the scope
                // after the first location, and a null flow sets no geofence at all.
                CoroutineScope(Dispatchers.IO).launch {
                    val flow = LocationProviderManager.locationProvider.subscribeToLocationUpdates(context)
                    flow?.collect { location ->
                        handleLastLocation(context, location, initialRadius, callbacks)
                        cancel()
                    }
                }
            }
        }

        /**
         * We don't want to set our geofence with a bad location, so we won't.  Instead, we are going to
         * set an alarm that retries getting the location later.
         */
        @VisibleForTesting
        internal fun handleLastLocation(
            context: Context,
            lastLocation: Location,
            initialRadius: Float,
            callbacks: GTACallbacks?,
        ) {
            // Accuracy is an error radius in metres. Above 1000 m no geofence is set, and the same
            // check runs again in five minutes.
            if (lastLocation.accuracy > 1000F) {
                // We will only set the geofence location if the location accuracy is good enough.
                Log.d(
                    LOG_TAG,
                    "Can't add geofence due to low accuracy (${lastLocation.accuracy}), going to retry location request",
                )
                // Carries the radius so the retry uses the same size instead of falling back to
                // the default.
                val alarmIntent = Intent(ACTION_GEOFENCE_LOCATION_ALARM, null, context, GeofenceLocationFinder::class.java)
                alarmIntent.putExtra(EXTRA_INITIAL_RADIUS, initialRadius)
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Retry in five minutes
                val alarmTime = TimeKeeper.timeTracker.elapsedRealtime() + 300000
                // Android 12 and later require an explicit mutability flag on every PendingIntent.
                val flags =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // Request code 0 with the same action and component matches any earlier retry, so
                // set() replaces that alarm rather than adding a second.
                val alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, flags)
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, alarmPendingIntent)
            } else {
                Log.d(LOG_TAG, "Adding geofence at location $lastLocation")

                // The accepted location is saved before the geofence is requested.
                ImsPreferences
                    .putString(
                        context,
                        GEOFENCE_LOCATION_PREF,
                        SavedLocation.fromLocation(lastLocation).json,
                    )

                // The fixed ID means each accepted location replaces the previous geofence.
                GeofenceMonitor.createGeofenceRequest(callbacks)
                    .addGeofence(
                        LAST_UPDATED_LOCATION_ID,
                        lastLocation,
                        initialRadius,
                        isEnter = false,
                    )
                    .requestUpdates(context, "Geofence")
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action == ACTION_GEOFENCE_LOCATION_ALARM) {
            Log.d(LOG_TAG, "Alarm received with action ${intent.action}")
            // Retries run without callbacks, so their success or failure is never reported.
            setGeofenceAtCurrentLocation(
                context,
                intent.getFloatExtra(EXTRA_INITIAL_RADIUS, DEFAULT_RADIUS),
                callbacks = null,
            )
        }
    }
}
