/*
 * Start puts a listener into the receiver's shared static slot and enables the receiver. It then
 * replaces any earlier activity request with one for entering-vehicle transitions, delivered as
 * broadcasts to that receiver. An IN_VEHICLE start reaches the monitor callbacks as motion with
 * confidence 3, and a failed request is reported to the GTA callbacks as
 * ACTIVITY_RECOGNITION_NOT_AVAILABLE. Stop undoes these steps in reverse order. Because the slot
 * is static, a second monitor's start would replace this one's listener.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import com.norsatia.android.log.Log
import com.norsatia.android.provider.activity.ActivityProviderManager
import com.norsatia.android.provider.activity.DsActivity
import com.norsatia.android.provider.activity.DsActivityListener
import com.norsatia.android.provider.activity.DsActivityRequest
import com.norsatia.android.provider.activity.DsActivityType

/**
 * Detects motion through the activity transition API: entering a vehicle wakes the engine up.
 */
class ActivityMonitor(private val callbacks: GTACallbacks?) : Monitor() {

    /**
     * Kept so that a repeated start, and stop, can cancel the earlier request.
     */
    private var request: DsActivityRequest? = null

    /**
     * No intent filters here; transitions arrive through the receiver's shared listener.
     */
    override fun getIntentFilterActions(): Array<String> = arrayOf()

    override fun start(context: Context, timestamp: Long, params: List<Any>) {
        Log.d(LOG_TAG, "Start activity monitor")
        // Set before the request is made, so early transitions aren't reported as missed trip
        // starts.
        ActivityBroadcastReceiver.activityListener = object : DsActivityListener {
            override fun onUpdate(data: DsActivity) {
                val activity = data.activity
                // Only the start of an IN_VEHICLE transition counts; exits, other types and a null
                // activity are ignored.
                if (activity?.activityType == DsActivityType.IN_VEHICLE && activity.isStart) {
                    mMonitorCallbacks?.onMotionDetected(this@ActivityMonitor, 3)
                }
            }
        }
        enableReceiver(context, ActivityBroadcastReceiver::class.java)

        // Cancels any request left by an earlier start under the same tag before the field is
        // replaced.
        request?.cancelUpdates(context, REQUEST_TAG)
        request = ActivityProviderManager.activityProvider.createRequest()
            .addTransition(DsActivityType.IN_VEHICLE, true)
            .setUpdateListener(
                ActivityBroadcastReceiver.ACTIVITY_BROADCAST_ACTION,
                ActivityBroadcastReceiver::class.java
            )
            .setOnSuccessListener { callbacks?.onSuccess() }
            .setOnFailureListener { callbacks?.onFailure(TripDetectionStatus(TripDetectionStatus.ACTIVITY_RECOGNITION_NOT_AVAILABLE)) }
            .requestUpdates(context, REQUEST_TAG)
    }

    override fun stop(context: Context) {
        Log.d(LOG_TAG, "Stop activity monitor")
        request?.cancelUpdates(context, REQUEST_TAG)
        // Cleared so that a later start has nothing stale to cancel.
        request = null
        disableReceiver(context, ActivityBroadcastReceiver::class.java)
        // Cleared last; later broadcasts are treated as missed trip starts.
        ActivityBroadcastReceiver.activityListener = null
    }

    companion object {
        private val LOG_TAG = ActivityMonitor::class.java.simpleName
        /**
         * requestUpdates and cancelUpdates both use this tag to refer to this monitor's request.
         */
        private const val REQUEST_TAG = "Activity monitor"
    }
}
