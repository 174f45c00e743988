/*
 * Turns Play services activity recognition broadcasts into one shared flow per update interval.
 * The subscribe method caches a flow per interval; building it registers a receiver and asks
 * ActivityRecognitionClient to deliver results to a PendingIntent, both tagged with the interval
 * as a category. Each matching broadcast is parsed and sent into the flow from the IO scope.
 * Sharing uses WhileSubscribed, so the receiver and request start with the first collector and are
 * torn down in awaitClose after the last one leaves; the cached flow then restarts for a later
 * collector.
 */
package com.norsatia.android.provider.activity.mobile

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.RequiresPermission
import com.norsatia.android.log.Log
import com.norsatia.android.provider.activity.DsActivityUpdateProvider
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * Each instance keeps its own cache, so two instances asking for the same interval register
 * separately.
 */
class GmsActivityUpdateProvider : DsActivityUpdateProvider {

    private companion object {
        private const val INTENT_ACTION = "com.norsatia.android.ACTION_ACTIVITY_UPDATE"
        internal val LOG_TAG = GmsActivityUpdateProvider::class.java.simpleName
    }

    /**
     * Hosts both the sharing of every cached flow and the short coroutines that forward each
     * broadcast.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * Keyed by the interval passed to requestActivityUpdates; entries are only added, never
     * removed.
     */
    private val activityUpdateRequests = mutableMapOf<Long, SharedFlow<ActivityRecognitionResult>>()

    @RequiresPermission(
        anyOf = [
            "com.google.android.gms.permission.ACTIVITY_RECOGNITION",
            "android.permission.ACTIVITY_RECOGNITION"
        ]
    )
    /**
     * Returns at once without registering anything; registration waits until the returned flow is
     * first collected.
     */
    override fun subscribeToActivityRecognition(
        context: Context,
        updateInterval: Long
    ): SharedFlow<ActivityRecognitionResult> {
        Log.d(LOG_TAG, "Subscribing to Activity Updates")
        // The cached flow outlives the caller, so it holds the application context only.
        val appContext = context.applicationContext
        // For example, two calls with 30000 get the same flow and one request, while a call with
        // 60000 gets a separate flow.
        var updateResult = activityUpdateRequests[updateInterval]
        if (updateResult == null) {
            updateResult = callbackFlow<ActivityRecognitionResult> {
                val broadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(contextInner: Context?, intent: Intent?) {
                        // Skips broadcasts with another action or without recognition extras.
                        if (intent?.action != INTENT_ACTION || !ActivityRecognitionResult.hasResult(intent)) {
                            Log.d(LOG_TAG, "Received activity update but Intent is empty")
                            return
                        }
                        val result = ActivityRecognitionResult.extractResult(intent)
                        if (result != null) {
                            val launchResult = scope.launch {
                                Log.d(LOG_TAG, "Received activity update: $result")
                                // trySend does not suspend; if the channel is full or closed the
                                // result is dropped and only logged.
                                val sendResult = trySend(result)
                                if (sendResult.isFailure) {
                                    Log.e(LOG_TAG, "Failed to send data: ${sendResult.exceptionOrNull()}")
                                }
                            }
                            if (launchResult != null) return
                        }
                        // Reached when extractResult gives null for an intent that passed the
                        // checks above.
                        Log.e(LOG_TAG, "Could not extract result: $intent")
                    }

                }
                // RECEIVER_NOT_EXPORTED exists only from API 33; it keeps other apps from
                // delivering this action. The interval's category keeps out other intervals'
                // updates.
                val filter = IntentFilter(INTENT_ACTION).apply { addCategory(updateInterval.toString()) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(
                        broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    appContext.registerReceiver(
                        broadcastReceiver, filter
                    )
                }

                // The receiver is registered first so results delivered right after the request
                // succeeds are not missed.
                ActivityRecognitionClient(appContext)
                    .requestActivityUpdates(updateInterval, getPendingIntent(appContext, updateInterval))
                    .addOnSuccessListener {
                        Log.d(
                            LOG_TAG, "Activity update start request succeeded"
                        )
                    }
                    .addOnFailureListener { e -> Log.e(LOG_TAG, "Request activity updates", e) }

                // Runs when sharing stops, once no collectors remain, because WhileSubscribed has
                // no stop delay here.
                awaitClose {
                    Log.d(LOG_TAG, "Closing activity update client")
                    appContext.unregisterReceiver(broadcastReceiver)
                    // A fresh PendingIntent built with the same action, package, category and
                    // request code matches the one passed when updates were requested, so removal
                    // targets it.
                    ActivityRecognitionClient(appContext)
                        .removeActivityUpdates(getPendingIntent(appContext, updateInterval))
                        .addOnSuccessListener {
                            Log.d(
                                LOG_TAG,
                                "Activity update start request succeeded"
                            )
                        }
                        .addOnFailureListener { e -> Log.e(LOG_TAG, "Request activity update stop", e) }
                }
            }.shareIn(scope, SharingStarted.WhileSubscribed())
            // Cached before any collection, so concurrent subscribers to this interval share one
            // upstream.
            activityUpdateRequests[updateInterval] = updateResult
        }

        return updateResult
    }

    /**
     * Request code 0 is shared by all intervals; only the category tells them apart, and
     * FLAG_UPDATE_CURRENT returns the existing PendingIntent for a matching intent.
     */
    private fun getPendingIntent(context: Context, updateInterval: Long): PendingIntent {
        // The interval's category gives each interval its own PendingIntent, so removal in
        // awaitClose matches only what that interval registered. From API 31 it must be mutable so
        // Play services can add the result extras.
        return PendingIntent.getBroadcast(
            context,
            0,
            Intent(INTENT_ACTION).setPackage(context.packageName).addCategory(updateInterval.toString()),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )

    }
}
