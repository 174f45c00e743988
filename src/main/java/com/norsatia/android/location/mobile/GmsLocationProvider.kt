/*
 * Turns fused location updates into shared Kotlin flows, one flow per distinct LocationRequest.
 * subscribeToLocationUpdates either reuses a cached flow or builds a callbackFlow. That flow
 * registers a broadcast receiver and asks the fused client to deliver results to the PendingIntent
 * from getPendingIntent. The receiver and the PendingIntent both carry the request's hash code as
 * a category, so each flow sees only its own broadcasts. Each flow runs on a shared IO scope while
 * it has collectors and tears down its subscription when the last one leaves.
 */
package com.norsatia.android.location.mobile

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import androidx.annotation.RequiresPermission
import com.norsatia.android.location.LocationProvider
import com.norsatia.android.log.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

class GmsLocationProvider : LocationProvider() {

    /**
     * Reassigned on every subscribe call; producers read the current value when they request and
     * remove updates.
     */
    internal var locationClient: FusedLocationProviderClient? = null

    /**
     * Lazy, so the IO scope is created only when a flow first needs it.
     */
    private val scope = lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * Keyed by LocationRequest equality, so equal requests share one flow. An entry stays after
     * its producer stops, and a later collector restarts that producer.
     */
    private val locationUpdateRequests = mutableMapOf<LocationRequest, SharedFlow<Location>>()

    @RequiresPermission(anyOf = ["android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"])
    override fun subscribeToLocationUpdates(
        context: Context,
        locationRequest: LocationRequest?,
    ): SharedFlow<Location> {
        // The cached flow outlives the caller, so it holds the application context, never an
        // activity.
        val appContext = context.applicationContext
        locationClient = LocationServices.getFusedLocationProviderClient(appContext)

        Log.d(TAG, "Subscribing to location")
        // A null request falls back to the 1 Hz high-accuracy request.
        val request = locationRequest ?: DEFAULT_LOCATION_REQUEST

        var flow = locationUpdateRequests[request]

        if (flow == null) {
            // This block runs each time sharing starts, so a flow that stopped and is collected
            // again registers a new receiver and subscription.
            flow = callbackFlow {
                Log.d(TAG, "Creating Location producer $this $this@GmsLocationProvider")

                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (intent != null) {
                            val action = intent.action
                            if (LOCATION_ACTION == action) {
                                val result: LocationResult? = LocationResult.extractResult(intent)
                                if (result != null) {
                                    // The inherited last known location is updated before the
                                    // value is offered to collectors.
                                    lastKnownLocation = result.lastLocation

                                    // trySend does not suspend; if the send fails, the failure is
                                    // only logged.
                                    scope.value.launch {
                                        val sendResult = trySend(result.lastLocation!!)
                                        sendResult.onFailure { t ->
                                            Log.e(
                                                TAG,
                                                "Failed to send data: $t"
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The request's category keeps its broadcasts from the receivers of other requests.
                val filter = IntentFilter(LOCATION_ACTION).apply { addCategory(request.hashCode().toString()) }
                // The not-exported flag is passed only from API 33 on; earlier versions use the
                // two-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(
                        receiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    appContext.registerReceiver(
                        receiver,
                        filter
                    )
                }


                // If locationClient is null, no updates are requested, but the receiver stays
                // registered until close.
                val locationUpdateTask = locationClient?.requestLocationUpdates(
                    request,
                    getPendingIntent(appContext, request)
                )

                // A failed subscription is only logged, so the flow stays open and emits nothing.
                locationUpdateTask?.addOnFailureListener { e ->
                    Log.e(
                        TAG,
                        "Failed to subscribe to locations: $e"
                    )
                }

                // With WhileSubscribed and no stop timeout, this runs as soon as the last
                // collector leaves.
                awaitClose {
                    Log.d(TAG, "Closing Location producer $this $this@GmsLocationProvider")
                    // A fresh but equal PendingIntent (same action, package and category)
                    // identifies the subscription to remove.
                    locationClient?.removeLocationUpdates(getPendingIntent(appContext, request))
                    appContext.unregisterReceiver(receiver)
                }
            }.shareIn(scope.value, SharingStarted.WhileSubscribed())

            locationUpdateRequests.put(request, flow)
        }

        return flow
    }

    /**
     * Every request uses request code 0, so categories alone distinguish the intents. FLAG_MUTABLE
     * lets the fused provider fill in the result extras on API 31 and later.
     */
    internal fun getPendingIntent(context: Context, request: LocationRequest): PendingIntent {
        // One PendingIntent per request, so requests neither replace nor remove each other.
        return PendingIntent.getBroadcast(
            context,
            0,
            Intent(LOCATION_ACTION).setPackage(context.packageName).addCategory(request.hashCode().toString()),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
    }

    companion object {
        private val TAG = GmsLocationProvider::class.java.simpleName
        private const val LOCATION_ACTION =
            "com.norsatia.android.location.mobile.locationupdatespendingintent.action.PROCESS_UPDATES"

        val LOCATION_REQUEST_1HZ: LocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(GPS_INTERVAL)
            .setWaitForAccurateLocation(false)

        /**
         * A 100 ms interval asks for ten updates per second.
         */
        val LOCATION_REQUEST_10HZ: LocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(100L)

        val DEFAULT_LOCATION_REQUEST: LocationRequest = LOCATION_REQUEST_1HZ
    }

}
