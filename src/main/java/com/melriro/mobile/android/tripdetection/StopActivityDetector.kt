/*
 * Decides when a drive has ended by scoring activity recognition results: walking-type events add
 * a large weight, still or tilting events add a small one, and an in-vehicle event clears the
 * score. Repeats of the same activity type are weighted up by the time since the previous event.
 * Once the score reaches EVENT_GOAL, the detector reports notDriving through onEventDetected. A
 * four-minute fallback timer, restarted by every known activity, pushes the score over the goal
 * when events stop arriving. Both start and stop end by calling reset, so each session begins with
 * a zero score.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.log.Log
import com.norsatia.android.provider.activity.DsActivity
import com.norsatia.android.provider.activity.DsActivityType
import com.norsatia.android.timekeeper.TimeKeeper

class StopActivityDetector(callbacks: GTACallbacks?) : ActivityDetector(callbacks) {
    private var lastActivity: DsActivity.ActivityEvent? = null
    private var lastActivityTime: Long = 0

    /**
     * Holds a weighted score, not a count: with EVENT_GOAL at 24, two walking events (22 + 22 =
     * 44) are enough to stop, while still or tilting events need 24 unweighted arrivals.
     */
    @VisibleForTesting
    @JvmField
    var consecutiveNonDrivingActivities: Int = 0
    override val isDriving: Boolean
        get() = !isStopped()
    private fun isStopped(): Boolean = consecutiveNonDrivingActivities >= EVENT_GOAL

    /**
     * True if any activity data was received since the last timeout.
     */
    private var hasReceivedActivityData = false

    override fun start(context: Context, timestamp: Long, params: List<Any>) {
        Log.d(LOG_TAG, "Start stop activity detector")
        super.start(context, timestamp, params)
        reset()
    }

    override fun stop(context: Context) {
        Log.d(LOG_TAG, "Stop stop activity detector")
        super.stop(context)
        reset()
    }

    override fun handleActivityRecognition(activityResult: DsActivity) {
        Log.d(LOG_TAG, "Detected activity " + activityResult)
        logCurrentSpeed(LOG_TAG, true, activityResult)

        activityResult.activity?.let { activityEvent ->
            hasReceivedActivityData = true
            confidence = activityEvent.confidence ?: 0

            when (activityEvent.activityType) {
                DsActivityType.IN_VEHICLE -> {
                    consecutiveNonDrivingActivities = 0
                }
                DsActivityType.STILL, DsActivityType.TILTING -> {
                    consecutiveNonDrivingActivities +=
                        weightedIncreaseBasedOnTime(OTHER_EVENT_WEIGHT,
                            TimeKeeper.timeTracker.currentTimeMillis() - lastActivityTime,
                            activityEvent,
                            lastActivity
                        )
                    // reset previous confidence (in case its set higher by unknown events)
                    confidence = 20
                }
                DsActivityType.WALKING, DsActivityType.ON_FOOT, DsActivityType.RUNNING-> {
                    consecutiveNonDrivingActivities +=
                        weightedIncreaseBasedOnTime(
                            WALKING_EVENT_WEIGHT,
                            TimeKeeper.timeTracker.currentTimeMillis() - lastActivityTime,
                            activityEvent,
                            lastActivity
                        )
                    // reset previous confidence (in case its set higher by unknown events)
                    confidence = (activityEvent.confidence ?: 0) + 20  // increase confidence of walking event
                }
                else -> {}
            }

            // An unknown activity slightly elevates the confidence
            if (activityEvent.activityType == DsActivityType.UNKNOWN) {
                confidence = confidence + 1
            }
            // all activities that are not "UNKNOWN" reset the timer
            if (activityEvent.activityType != DsActivityType.UNKNOWN) {
                Log.d(LOG_TAG, "Start NOT DRIVING fallback timer")
                startFallbackTimer(DriveManagerEvent.notDriving, TIME_OUT)
            }

            // The score stays at or above the goal until an in-vehicle event or reset clears it,
            // so every later event repeats the notDriving report.
            if (consecutiveNonDrivingActivities >= EVENT_GOAL) {
                LocationProviderManager.locationProvider.lastKnownLocation?.let {
                    Log.d(LOG_TAG, "Activity detector detector STOP at ${it.latitude}, ${it.longitude}")
                }

                stopTimer()
                Log.i(
                    LOG_TAG, consecutiveNonDrivingActivities
                            .toString() + " non automotive activities, reporting NOT DRIVING with confidence " + confidence
                )
                onEventDetected(DriveManagerEvent.notDriving, confidence)
            }
        }
        // Runs for every result, so a result with no activity sets lastActivity to null and the
        // next event gets no repeat weighting.
        lastActivityTime = activityResult.activity?.timestamp ?: 0
        lastActivity = activityResult.activity
        onDetectorUpdated()
    }

    protected fun weightedIncreaseBasedOnTime(
        baseIncrease: Int,
        duration: Long,
        mostProbableActivity: DsActivity.ActivityEvent,
        previousActivity: DsActivity.ActivityEvent?
    ): Int {
            // Weighting applies only when the type matches the previous event exactly, so STILL
            // followed by TILTING counts as a change.
            if (previousActivity != null && previousActivity.activityType == mostProbableActivity.activityType) {
                return timeWeigh(baseIncrease, duration)
            }
        return baseIncrease
    }

    fun timeWeigh(value: Int, duration: Long): Int {
        // Adds one multiple per full 30 seconds: a 65000 ms gap gives 65000 / 30000 + 1 = 3, so a
        // walking weight of 22 becomes 66, while gaps of 30000 ms or less keep the base value.
        return if (duration > 30000) {
            (value * (duration / 30000 + 1)).toInt()
        } else value
    }

    public override fun reset() {
        super.reset()
        lastActivity = null
        lastActivityTime = 0
        consecutiveNonDrivingActivities = 0
        // Confidence starts at 100 after every reset and is then overwritten by the first activity
        // event.
        confidence = 100
    }

    override fun onTimeout(event: DriveManagerEvent) {

        // With no events since the last timeout, the detector reports notDriving itself at full
        // confidence. Otherwise it adds EVENT_GOAL so that isDriving turns false. In both cases
        // the flag is cleared for the next period.
        if (!hasReceivedActivityData) {
            // There was not a single activity, count as stopped
            consecutiveNonDrivingActivities = EVENT_GOAL + 1
            onEventDetected(DriveManagerEvent.notDriving, 100)
        } else {
            consecutiveNonDrivingActivities += EVENT_GOAL
        }
        hasReceivedActivityData = false

        // Regular timeout code
        super.onTimeout(event)
    }

    companion object {

        private val LOG_TAG = StopActivityDetector::class.java.simpleName
        @VisibleForTesting
        internal const val WALKING_EVENT_WEIGHT = 22
        @VisibleForTesting
        internal const val OTHER_EVENT_WEIGHT = 1
        protected const val EVENT_GOAL = 24

        private const val TIME_OUT = 4 * 60 * 1000L // 4 minutes
    }
}
