/*
 * Decides whether a trip has started by combining a speed detector, an activity detector and a
 * distance detector. Events from the speed and activity detectors, and driving-state changes from
 * the distance detector, all lead to handleDetectorUpdate. That method reports the trip as
 * validated only when speed, activity and distance all indicate driving at once. A base-class
 * timer limits the search: driving events extend it, and timeouts are put off while speed or
 * activity still say driving. Non-driving events can discard the trip, and stop detaches the
 * listeners and resets every detector.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.norsatia.android.timekeeper.TimeKeeper
import kotlin.jvm.JvmField

/**
 * An implementation of [TripValidator] that uses an [ActivityDetector],
 * [SpeedDetector] and [DistancePassedDetector] to validate trips.
 */
class PhoneOnlyTripValidator(
    private val mTripCallbackListener: TripValidatorCallbackListener,
    private val mMinimumDistanceDetector: DistancePassedDetector,
    private val mActivityDetector: ActivityDetector,
    private val mSpeedDetector: SpeedDetector
) : TripValidator(mTripCallbackListener) {

    @VisibleForTesting
    protected var highSpeedCount = 0


    override fun start(context: Context): Status {
        Log.d(LOG_TAG, "Start PhoneOnlyTripValidator")

        val currentTime = TimeKeeper.timeTracker.currentTimeMillis()
        // TIME_OUT is 120000 ms, so without a driving event the validator's timer expires two
        // minutes after start.
        startTimer(TIME_OUT)

        // This must come before start, because SpeedDetector.start copies the initial state into
        // its current state.
        mSpeedDetector.setInitialState(SpeedDetector.SPEED_MODE_NOT_DRIVING)
        mSpeedDetector.start(context, currentTime)
        // This is set after start. With the last driving time at 0, SpeedDetector.isDriving needs
        // 0 + timeToLive to exceed the current time, so it reads false until handleSpeed records a
        // new driving window.
        mSpeedDetector.mLastDrivingSpeedEventTime = 0
        mActivityDetector.start(context, currentTime)
        mMinimumDistanceDetector.start(context, currentTime)

        // Start detector
        mActivityDetector.setDetectorListener(eventListener)
        mSpeedDetector.setDetectorListener(eventListener)
        // The distance detector reports through a DrivingListener rather than the event listener,
        // so its changes reach handleDetectorUpdate through drivingListener.
        mMinimumDistanceDetector.addDrivingListener(drivingListener)

        // The result is OK on every call.
        return Status.from(TripDetectionStatus(TripDetectionStatus.RESULT_OK))
    }

    /**
     * Stops the validator timer, then stops each detector and detaches its listener; reset finally
     * returns the detectors to not driving.
     */
    override fun stop(context: Context) {
        Log.d(LOG_TAG, "Stop PhoneOnlyTripValidator")

        stopTimer()

        mSpeedDetector.stop(context)
        mSpeedDetector.setDetectorListener(null)

        mActivityDetector.stop(context)
        mActivityDetector.setDetectorListener(null)

        mMinimumDistanceDetector.stop(context)
        mMinimumDistanceDetector.setDetectorListener(null)

        reset()
    }

    override fun onTripValidated() {
        mTripCallbackListener.onTripValidated()
    }

    override fun onTripDiscarded(reason: String) {
        mTripCallbackListener.onTripDiscarded(reason)
    }

    /**
     * SPEED_DETECTOR_VALIDITY_CHECK is a compile-time true, so this returns the speed detector's
     * isDriving, and the else branch matters only if that constant is changed.
     */
    private fun isDrivingSpeedValid(): Boolean {
        return if (SPEED_DETECTOR_VALIDITY_CHECK) {
            mSpeedDetector.isDriving
        } else {
            true
        }
    }

    fun handleDetectorUpdate() {
        Log.d(
            LOG_TAG, "Start detector update: "
                    + "activity=" + mActivityDetector.isDriving
                    + " speed=" + isDrivingSpeedValid()
                    + " distance=" + mMinimumDistanceDetector.isDistancePassed()
        )
        // All three checks must pass together. For example, with activity driving and distance
        // passed but the last ten speeds averaging 5 m/s, the speed check is false and nothing is
        // reported.
        if ((isDrivingSpeedValid() && mActivityDetector.isDriving
                    && mMinimumDistanceDetector.isDistancePassed())
        ) {
            Log.d(
                LOG_TAG,
                "START DETECTED ... due to satisfied activity and speed and distance requirements"
            )
            onTripValidated()
        }
    }

    @VisibleForTesting
    override fun reset() {
        // Clears the base-class state, the high speed counter and all three detectors; the speed
        // detector goes back to not driving with empty samples.
        super.reset()
        highSpeedCount = 0
        mSpeedDetector.reset(SpeedDetector.SPEED_MODE_NOT_DRIVING)
        mActivityDetector.reset()
        mMinimumDistanceDetector.reset()
    }

    /**
     * On timeout, restarts the NOT DRIVING fallback timer instead of sending a timeout event
     * while the speed or the activity still indicate driving.
     */
    override fun onTimeout(event: DriveManagerEvent) {
        // The base timeout handling runs only when neither speed nor activity indicates driving;
        // distance is not consulted. Otherwise a fallback timer of another 120000 ms is started,
        // carrying a notDriving event.
        if (!isDrivingSpeedValid() && !mActivityDetector.isDriving) {
            super.onTimeout(event)
        } else {
            Log.d(
                LOG_TAG,
                "Timeout but speed is valid, restarting NOT DRIVING fallback timer"
            )
            startFallbackTimer(DriveManagerEvent.notDriving, TIME_OUT)
        }
    }

    /**
     * The speed and activity detectors share this listener, and init also registers it with the
     * base class. The confidence overload drops the confidence value.
     */
    private val eventListener: EventListener = object : EventListener {
        override fun onEventDetected(event: DriveManagerEvent?, confidence: Int) {
            onEventDetected(event)
        }

        override fun onEventDetected(event: DriveManagerEvent?) {

            // When receiving driving, always reset the timer
            if (event == DriveManagerEvent.driving) {
                Log.d(LOG_TAG, "DRIVING event detected, resetting timer")
                // Each driving event restarts the validator timer at twice TIME_OUT, 240000 ms.
                startTimer(TIME_OUT * 2)
            } else { // All other detector events should end the process as a trip was not detected
                // Discarding needs two things: at least one detector's timer has stopped running,
                // and at least one detector is not driving. While every timer still runs, a
                // notDriving event discards nothing.
                if (!mActivityDetector.isTimerStillRunning()
                    || !mSpeedDetector.isTimerStillRunning()
                    || !mMinimumDistanceDetector.isTimerStillRunning()
                ) {
                    // avoid this when trip is validated
                    if (!mActivityDetector.isDriving
                        || !mSpeedDetector.isDriving
                        || !mMinimumDistanceDetector.isDriving
                    ) {
                        onTripDiscarded("a detector is not driving")
                    }
                }
            }
            // This runs for every event, even after a discard, so the three-way check is always
            // re-evaluated.
            handleDetectorUpdate()
        }

        override fun onDetectorUpdated() {
            // Not used
        }
    }

    /**
     * This receives the distance detector's driving-state changes; start attaches it.
     */
    private val drivingListener: DrivingListener = object : DrivingListener {
        override fun onDrivingStateChanged() {
            handleDetectorUpdate()
        }
    }

    companion object {
        private val LOG_TAG = PhoneOnlyTripValidator::class.java.simpleName

        private const val SPEED_DETECTOR_VALIDITY_CHECK = true

        const val INTENT_ACTION = "c.i.gta.activityRecognitionUpdatesStartDetector"

        /**
         * Two minutes. It is used for the start timer and the fallback timer, and doubled when a
         * driving event restarts the timer.
         */
        @JvmField
        @VisibleForTesting
        val TIME_OUT = 120000L

        /**
         * Timeout for mode when the speed was not relevant to be considered
         */
        const val SPEED_MODE_TTL = (60000 * 1.5).toLong()
    }

    /**
     * This block stays below eventListener's declaration because Kotlin runs property initializers
     * and init blocks in textual order; placed earlier, eventListener would still be null here.
     */
    init {
        setEventListener(eventListener)
    }
}
