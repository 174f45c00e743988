/*
 * Serves as the base for detectors that react to activity recognition. Start records the start
 * time and subscribes to activity updates every three seconds, passing only successful results to
 * the subclass's handleActivityRecognition. Stop cancels that subscription. Success or failure of
 * the subscription goes to the optional GTA callbacks, with failure reported as activity
 * recognition not available. Subclasses can use logCurrentSpeed and the confidence thresholds when
 * checking for a start or a stop.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.log.Log
import com.norsatia.android.provider.activity.ActivityProviderManager
import com.norsatia.android.provider.activity.DsActivity
import com.norsatia.android.provider.activity.DsActivityRequest

/**
 * Detector driven by activity recognition updates.
 *
 */
abstract class ActivityDetector(private val gtaCallbacks: GTACallbacks?) :
    Detector() {

    /**
     * Set to the timestamp passed to start; logCurrentSpeed ignores location fixes that are not
     * newer than it.
     */
    private var startTime: Long = 0

    /**
     * Non-null only while updates are requested; stop clears it, so a second stop cancels nothing.
     */
    private var activityRequest: DsActivityRequest? = null

    override fun start(context: Context, timestamp: Long, params: List<Any>) {
        Log.d(LOG_TAG, "Start activity detector")
        startTime = timestamp

        activityRequest = ActivityProviderManager.activityProvider.createRequest()
            .setUpdateInterval(UPDATE_INTERVAL)
            .setOnSuccessListener { gtaCallbacks?.onSuccess() }
            .setOnFailureListener { gtaCallbacks?.onFailure(TripDetectionStatus(TripDetectionStatus.ACTIVITY_RECOGNITION_NOT_AVAILABLE)) }
            .setUpdateListener(
                ACTION_ACTIVITY_DETECTOR
            ) { activityResult ->
                if (activityResult.isOk) {
                    handleActivityRecognition(activityResult)
                }
            }
            .requestUpdates(context, "Activity detector")
    }

    abstract fun handleActivityRecognition(activityResult: DsActivity)

    override fun stop(context: Context) {
        Log.d(LOG_TAG, "Stop activity detector")
        // The timer is stopped even when no request is active.
        stopTimer()
        activityRequest?.apply {
            cancelUpdates(context, "Activity detector")
            activityRequest = null
        }
    }

    fun logCurrentSpeed(logTag: String, isStart: Boolean, activityResult: DsActivity) {
        val currentLocation = LocationProviderManager.locationProvider.lastKnownLocation

        currentLocation?.apply {
            if (hasSpeed()) {
                // Only fixes taken after the detector started are logged: a cached fix at time
                // 1000 with startTime 2000 produces no line.
                if (time > startTime) {
                    val toVerify = if (isStart) "START" else "STOP"
                    Log.d(
                        logTag, "Checking for $toVerify " +
                            " with activity ${activityResult.activity} and speed $speed m/s"
                    )
                }
            }
        }
    }

    companion object {
        private val LOG_TAG = ActivityDetector::class.java.simpleName

        /**
         * Action to report the user's current detected activity.
         */
        private const val ACTION_ACTIVITY_DETECTOR =
            "ims.sdk.ACTION_ACTIVITY_DETECTOR"

        /**
         * Desired interval for activity updates, in milliseconds.
         */
        private const val UPDATE_INTERVAL = 3000.toLong()

        /**
         * Low activity confidence threshold.
         */
        const val LOW_ACTIVITY_VALUE_THRESHOLD = 20

        /**
         * Medium activity confidence threshold.
         */
        @VisibleForTesting
        internal const val MEDIUM_ACTIVITY_VALUE_THRESHOLD = 45

        /**
         * High activity confidence threshold.
         */
        @VisibleForTesting
        internal const val HIGH_ACTIVITY_VALUE_THRESHOLD = 65
    }
}
