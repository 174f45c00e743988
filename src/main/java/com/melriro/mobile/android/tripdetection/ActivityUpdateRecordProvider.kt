/*
 * Collects activity recognition events on an IO coroutine and turns each event's probable
 * activities into one comma-separated "name:confidence" string record stamped with the event time.
 * start launches one collecting job and refuses a second while it exists. stop cancels that job
 * and clears it so start can subscribe again.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import com.norsatia.android.log.Log
import com.norsatia.android.provider.Recordable
import com.norsatia.android.provider.activity.ActivityProviderManager
import com.google.android.gms.location.DetectedActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Subscribes to activity recognition updates and forwards them to the listener as string records.
 */
class ActivityUpdateRecordProvider() : BaseProvider() {
    val LOG_TAG = ActivityUpdateRecordProvider::class.java.simpleName

    /**
     * Built on first start and kept afterwards; stop cancels only the job, so later starts reuse
     * this scope.
     */
    private val scope: Lazy<CoroutineScope> = lazy { CoroutineScope(Dispatchers.IO) }
    private var activityJob: Job? = null

    override fun start(context: Context) {
        Log.d(LOG_TAG, "Start activity record provider")
        // The job reference is the only started flag; a repeated start just logs an error and
        // keeps the existing subscription.
        if (activityJob != null)
            Log.e(LOG_TAG,"ActivityFilteredProvider already started")
        else {
            Log.d(LOG_TAG, "Subscribe to activity updates")
            activityJob = scope.value.launch {
                // If subscribing yields null, nothing is collected, yet the job still counts as
                // started until stop.
                ActivityProviderManager.activityUpdateProvider.subscribeToActivityRecognition(context)?.collect { activityEvent ->
                    if ( activityEvent.probableActivities.isNotEmpty() ) {
                        // Example: vehicle at 80 and still at 20 become
                        // "automotive:80,stationary:20".
                        val activitiesStr = activityEvent.probableActivities.joinToString(",") { formatForLog(it) }
                        Log.d(LOG_TAG, "Activity update: ${activitiesStr}")
                        // No record is sent while mListener is null.
                        mListener?.dataUpdated(StringRecord(Recordable.ACTIVITY, activitiesStr, activityEvent.time) )
                    }
                }
            }
        }
    }

    override fun stop() {
        Log.d(LOG_TAG, "Stop activity record provider")
        activityJob?.cancel()
        // Clearing the reference lets a later start subscribe again.
        activityJob = null
    }

    /**
     * Formats an activity as "name:confidence".
     */
    internal fun formatForLog(activity: DetectedActivity): String {
        // ON_FOOT and WALKING both give "walking"; any unlisted type gives "unknown", e.g.
        // "unknown:10".
        return StringBuilder()
            .append(
                when (activity.type) {
                    DetectedActivity.IN_VEHICLE -> "automotive"
                    DetectedActivity.ON_BICYCLE -> "cycling"
                    DetectedActivity.ON_FOOT -> "walking"
                    DetectedActivity.STILL -> "stationary"
                    DetectedActivity.TILTING -> "Tiling"
                    DetectedActivity.WALKING -> "walking"
                    DetectedActivity.RUNNING -> "running"
                    else -> "unknown"
                }
            )
            .append(":")
            .append(activity.confidence)
            .toString()
    }

}
