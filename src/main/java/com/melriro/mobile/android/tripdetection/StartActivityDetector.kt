/*
 * Confirms a drive start from activity-recognition updates. Each IN_VEHICLE update at or above
 * HIGH_ACTIVITY_VALUE_THRESHOLD raises a counter, and once it reaches two, driving is reported
 * through onEventDetected. On-foot, still, unknown and other updates either report not driving or
 * zero the counter, but only when two minutes have passed since the last counted vehicle update. A
 * timer started in start runs alongside the counter, and hasReceivedActivityData links
 * handleActivityRecognition to onTimeout, which forces driving if a timer period ends with no
 * data.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.norsatia.android.log.Log
import com.norsatia.android.provider.activity.DsActivity
import com.norsatia.android.provider.activity.DsActivityType

/**
 * This activity detector counts high confidence in-vehicle activity updates to confirm that a
 * motorized vehicle is used. Two such updates report driving.
 * Important: this class will start a drive after [TIME_OUT] in the case that no activity data arrived.
 */
class StartActivityDetector(callbacks: GTACallbacks?) : ActivityDetector(callbacks) {

    /**
     * Wall-clock time of the last counted vehicle update. Because it starts at 0, the two-minute
     * check passes until the first such update.
     */
    var lastDetectedInVehicleEvent: Long = 0

    var vehicleActivityCount = 0
        private set

    /**
     * Cleared on every timeout and set by the first update after it. That first update also zeroes
     * the counter.
     */
    private var hasReceivedActivityData = false

    override fun handleActivityRecognition(activityResult: DsActivity) {
        Log.d(LOG_TAG, "Detected activity $activityResult")
        if (!hasReceivedActivityData) {
            hasReceivedActivityData = true
            vehicleActivityCount = 0
        }
        logCurrentSpeed(LOG_TAG, true, activityResult)
        val mostProbableActivity = activityResult.activity
        if (mostProbableActivity != null) {
            // A missing confidence counts as 0, so it never passes any threshold.
            val confidence = mostProbableActivity.confidence ?: 0
            when (mostProbableActivity.activityType) {
                DsActivityType.IN_VEHICLE -> {
                    if (confidence >= HIGH_ACTIVITY_VALUE_THRESHOLD) {
                        Log.d(LOG_TAG, "Increasing vehicleActivityCount because of high vehicle confidence")
                        vehicleActivityCount++
                        lastDetectedInVehicleEvent = System.currentTimeMillis()
                    }
                    // Any IN_VEHICLE update restarts the timer, even one with low confidence. With
                    // TIME_OUT at 30000 ms, the new period is 90000 ms.
                    stopTimer()
                    startTimer(3 * TIME_OUT)
                }

                DsActivityType.RUNNING,
                DsActivityType.ON_FOOT,
                DsActivityType.WALKING -> {
                    if (hasBeenTwoMinutesSinceLastInVehicleEvent()) {
                        // Walking needs a confidence strictly above the threshold, while vehicle
                        // updates count at equal confidence.
                        if (confidence > HIGH_ACTIVITY_VALUE_THRESHOLD) {
                            Log.d(LOG_TAG, "High confidence of walking, report NOT DRIVING")
                            onEventDetected(DriveManagerEvent.notDriving, 50)
                        }
                    } else {
                        Log.d(LOG_TAG, "Ignoring event due to Vehicle event within the last 2 min")
                    }
                }

                // Tilting leaves the counter and the timer untouched.
                DsActivityType.TILTING -> {
                }

                DsActivityType.STILL,
                DsActivityType.UNKNOWN -> {
                    if (hasBeenTwoMinutesSinceLastInVehicleEvent()) {
                        Log.d(LOG_TAG, "NO START ... due to missing reoccurring automotive activity")
                        vehicleActivityCount = 0
                        resetTimerOnVehicleActivity(activityResult)
                    } else {
                        Log.d(LOG_TAG, "Ignoring event due to Vehicle event within the last 2 min")
                    }
                }

                else -> {
                    if (hasBeenTwoMinutesSinceLastInVehicleEvent()) {
                        Log.d(LOG_TAG, "NO START ... due to missing reoccurring automotive activity")
                        vehicleActivityCount = 0
                        resetTimerOnVehicleActivity(activityResult)
                    } else {
                        Log.d(LOG_TAG, "Ignoring event due to Vehicle event within the last 2 min")
                    }
                }
            }
        }

        // Checked after every update, not just vehicle ones. Once the counter is at two, each
        // further update that does not zero it reports driving again.
        if (vehicleActivityCount >= 2) {
            Log.i(LOG_TAG, "START DETECTED ... due to satisfied \"activity\" requirements")
            onEventDetected(DriveManagerEvent.driving, 50)
        }
    }

    private fun hasBeenTwoMinutesSinceLastInVehicleEvent(): Boolean {
        // 2 * 60 * 1000 = 120000 ms.
        return System.currentTimeMillis() - lastDetectedInVehicleEvent >= 2 * 60 * 1000
    }

    /**
     * Starts the detector and its timer
     */
    override fun start(context: Context, timestamp: Long, params: List<Any>) {
        Log.d(LOG_TAG, "Start start activity detector")
        super.start(context, timestamp, params)
        vehicleActivityCount = 0
        startTimer(TIME_OUT)
    }

    override fun stop(context: Context) {
        Log.d(LOG_TAG, "Stop start activity detector")
        super.stop(context)
    }

    /**
     * Reset detection, clear counters
     */
    override fun reset() {
        super.reset()
        vehicleActivityCount = 0
    }

    /**
     * Starts the detector timer
     */
    override fun startTimer(time: Long) {
        Log.d(LOG_TAG, "Starting StartDetector timer with$time")
        super.startTimer(time)
    }

    override fun onTimeout(event: DriveManagerEvent) {
        if (!hasReceivedActivityData) {
            // Forcing the count to 3 makes isDriving true, matching the forced driving event.
            vehicleActivityCount = 3
            onEventDetected(DriveManagerEvent.driving, 50)
        }
        // Cleared every time, so a later timer period with no data forces driving again.
        hasReceivedActivityData = false
        super.onTimeout(event)
    }

    @VisibleForTesting
    private fun resetTimerOnVehicleActivity(activityResult: DsActivity) {
        // Nothing happens if the most probable activity or its type is missing, or if it is on
        // foot. Otherwise, any driving entry above MEDIUM_ACTIVITY_VALUE_THRESHOLD restarts the
        // timer with 2 * TIME_OUT, which is 60000 ms. Several matches restart it several times
        // with the same period.
        val mostProbableActivity = activityResult.activity ?: return
        val mostProbableActivityType = mostProbableActivity.activityType ?: return
        if (mostProbableActivityType.isOnFoot) return
        for (activity in activityResult.activities) {
            if (activity.activityType.isDriving &&
                (activity.confidence ?: 0) > MEDIUM_ACTIVITY_VALUE_THRESHOLD) {
                Log.d(LOG_TAG, "Vehicle activity found, but not the most probable one, resetting the timer")
                stopTimer()
                startTimer(2 * TIME_OUT)
            }
        }
    }

    override val isDriving: Boolean
        get() = vehicleActivityCount >= 2

    companion object {
        protected const val VEHICLE_LOW_SPEED_THRESHOLD_MS = 5

        private val LOG_TAG = StartActivityDetector::class.java.simpleName

        @VisibleForTesting
        protected val TIME_OUT = 30000L

        @VisibleForTesting
        protected val VEHICLE_HIGH_SPEED_THRESHOLD_MS = 15 //~50km/h
    }

}
