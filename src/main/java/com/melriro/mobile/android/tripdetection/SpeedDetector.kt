/*
 * Turns a stream of location fixes into a driving or not-driving state. start launches a coroutine
 * on the IO dispatcher that collects location updates and adds each fix's speed to a LimitedQueue.
 * It then calls handleSpeed, which compares the average of the latest MINIMUM_SAMPLES speeds with
 * MINIMUM_SPEED and notifies the listener only when the state flips. Every fix restarts a timer,
 * and if the timer expires, onTimeout forces not driving with confidence 100. isDriving also
 * requires the last driving window to be younger than timeToLive, so setInitialState must precede
 * start, and reset clears samples and timestamps.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import android.location.Location
import androidx.annotation.IntDef
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.log.Log
import com.norsatia.android.timekeeper.TimeKeeper
import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.jvm.JvmField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Listens to location updates and keeps track of the current driving mode.
 */
class SpeedDetector(private var mInitialState: Int, private var timeToLive: Long) : Detector() {

        /**
         * Limits state arguments to the two SPEED_MODE constants. Source retention means the
         * annotation serves lint only and is not kept in the compiled class.
         */
        @Retention(SOURCE)
        @IntDef(SPEED_MODE_NOT_DRIVING, SPEED_MODE_DRIVING)
        annotation class State

        private val LOG_TAG = SpeedDetector::class.java.simpleName

        /**
         * Used only by the confidence initializer; isDriving uses timeToLive instead.
         */
        private var speedTTL: Long = 120000L
        /**
         * This public field backs lastDrivingSpeedEventTime. It stays -1 until a driving window or
         * a reset changes it, and the validator writes 0 right after start.
         */
        @JvmField
        var mLastDrivingSpeedEventTime: Long = -1

        /**
         * Evaluated once, at construction, not on each read. At that moment
         * mLastDrivingSpeedEventTime is still -1, so the first branch gives 30. The other branches
         * give 100 when the last driving window is more than 120000 ms old (for example 200000 ms
         * ago) and 50 otherwise.
         */
        override var confidence: Int = if (lastDrivingSpeedEventTime <= 0) {
            30
        } else if (TimeKeeper.timeTracker
                .currentTimeMillis() - lastDrivingSpeedEventTime > speedTTL
        ) {
            100
        } else {
            50
        }
            protected set
        /**
         * Starts as not driving and is overwritten right away by init with the constructor's
         * initial state.
         */
        var state = SPEED_MODE_NOT_DRIVING
            private set

        /**
         * Holds the recent speeds; handleSpeed reads them by index, from size minus
         * MINIMUM_SAMPLES up to size.
         */
        @JvmField
        val mSpeeds = LimitedQueue<Float>(SPEED_QUEUE_MAX_SIZE)
        /**
         * Holds the wall-clock time at start, then the time of each processed fix; reset sets it
         * to 0.
         */
        @JvmField
        var mLastUpdatedTime: Long = 0

        /**
         * Passed with each new fix to SpeedSpoofer.guessSpeedIfMissing; reset does not clear it.
         */
        private var previousLocation: Location? = null

        init {
            state = mInitialState
            this.timeToLive = timeToLive
        }

        fun setInitialState(@State initialState: Int) {
            mInitialState = initialState
        }

        override fun start(context: Context, timestamp: Long, params: List<Any>) {
            Log.d(LOG_TAG, "Start speed detector")
            // Since state is copied from mInitialState here, a setInitialState call takes effect
            // only on the next start.
            state = mInitialState
            startLocationProvider(context)
            mLastUpdatedTime = TimeKeeper.timeTracker
                .currentTimeMillis()
            // The timer runs for 160000 ms, and every fix restarts it through handleSpeed.
            startTimer(DELAY_MILLIS)
        }

        /**
         * State, samples and timestamps stay as they are until reset.
         */
        override fun stop(context: Context) {
            Log.d(LOG_TAG, "Stop speed detector")
            stopLocationProvider()
            super.stopTimer()
        }

        /**
         * Created on first use by startLocationProvider. Because it is an internal var, another
         * scope can be supplied before start.
         */
        internal var scope : Lazy<CoroutineScope> = lazy{CoroutineScope(Dispatchers.IO)}

        private fun startLocationProvider(context: Context) {
            // Cancels any earlier collection, so at most one location job runs at a time.
            stopLocationProvider()

            // Collection runs on the IO dispatcher, so handleSpeed and the listener callbacks run
            // on a background thread. If no flow is returned, nothing is collected and only the
            // timer can change the state.
            locationJob = scope.value.launch {
                val locationFlow =
                    LocationProviderManager.locationProvider.subscribeToLocationUpdates(context)

                locationFlow?.let {
                    it.collect { location ->
                        //calculate speed, update state and commit event
                                  val   spoofedLocation =
                                SpeedSpoofer.guessSpeedIfMissing(previousLocation, location)
                            mLastUpdatedTime =
                                spoofedLocation.time
                            // Android Location speed is in meters per second.
                            mSpeeds.add(spoofedLocation.speed)
                            handleSpeed(mSpeeds)
                                // Saved after handleSpeed, so the next fix is paired with this
                                // one.
                                previousLocation =
                                    spoofedLocation

                    }
                }

            }
        }

        private  fun stopLocationProvider() {
            locationJob?.cancel()
            locationJob = null
        }


        private var locationJob: Job? = null

        /**
         * On timeout, definitely not driving
         */
        override fun onTimeout(event: DriveManagerEvent) {
            // Runs when no fix has restarted the timer within DELAY_MILLIS, and reports not
            // driving whatever the previous state was.
            state = SPEED_MODE_NOT_DRIVING
            mEventListener?.onEventDetected(DriveManagerEvent.notDriving, 100)
        }

        /**
         * Unlike start, this sets state straight from its argument; mInitialState and
         * previousLocation are left alone.
         */
        fun reset(@State state: Int) {
            this.state = state
            mLastDrivingSpeedEventTime = 0
            mLastUpdatedTime = 0
            mSpeeds.clear()
        }

        /**
         * Checks whether the average of the speeds from start (inclusive) to end (exclusive)
         * is above [MINIMUM_SPEED].
         */
        private fun isDrivingSpeed(
            speeds: LimitedQueue<Float>?,
            start: Int,
            end: Int
        ): Boolean {
            // An empty, reversed or negative range fails here. A window shorter than
            // MINIMUM_SAMPLES, or a missing or too-short queue, also fails below; each of these
            // counts as not driving.
            if (end <= start || start < 0) {
                Log.d(
                    LOG_TAG,
                    "Wrong argument passed to isDrivingSpeed, ignoring"
                )
                return false
            }
            if (end - start < MINIMUM_SAMPLES) {
                Log.d(
                    LOG_TAG,
                    "Not enough data to calculate speed, ignoring"
                )
                return false
            }
            if (speeds == null || speeds.size < end) {
                return false
            }
            var averageSpeed = 0.0f
            // For example, ten speeds summing to 65 average 6.5 and give true. A sum of exactly 60
            // averages 6.0 and gives false, because the comparison is strict.
            for (i in start until end) {
                averageSpeed += speeds[i]
            }
            averageSpeed /= (end - start).toFloat()
            return averageSpeed > MINIMUM_SPEED
        }

        /**
         * Restarts the timeout timer and, once enough samples are collected, updates the
         * driving state from the most recent speeds and notifies the listener.
         *
         * @param speeds collected speeds
         */
        fun handleSpeed(speeds: LimitedQueue<Float>) {
            // The timer is restarted before the sample check, so every fix pushes the timeout
            // back, even with fewer than ten speeds stored.
            startTimer(DELAY_MILLIS)
            // With fewer than ten samples the method returns early, and onDetectorUpdated is not
            // called.
            if (speeds.size < SpeedDetector.MINIMUM_SAMPLES) {
                return
            }
            // The window is the last MINIMUM_SAMPLES entries; with 10 stored speeds it covers
            // indices 0 through 9.
            val firstIndex = Math.max(0, speeds.size - SpeedDetector.MINIMUM_SAMPLES)
            val lastIndex = speeds.size
            if (isDrivingSpeed(speeds, firstIndex, lastIndex)) {
                // Refreshed on every driving window, not only on the transition, so isDriving
                // stays true while fast fixes keep coming. For example, with timeToLive 90000,
                // isDriving holds until 90000 ms after the last driving window.
                lastDrivingSpeedEventTime = TimeKeeper.timeTracker
                    .currentTimeMillis()
                // Events go out only when the state changes, each with confidence 50; further
                // windows in the same state send nothing.
                if (state == SPEED_MODE_NOT_DRIVING) {
                    state = SPEED_MODE_DRIVING
                    Log.d(
                        LOG_TAG,
                        "Speed threshold passed, report DRIVING"
                    )
                    mEventListener?.onEventDetected(
                        DriveManagerEvent.driving,
                        50
                    )
                }
            } else {
                if (state == SPEED_MODE_DRIVING) {
                    state = SPEED_MODE_NOT_DRIVING
                    Log.d(
                        LOG_TAG,
                        "Hasn't passed speed threshold, report NOT DRIVING"
                    )
                    mEventListener?.onEventDetected(
                        DriveManagerEvent.notDriving,
                        50
                    )
                }
            }
            // Called after every evaluated window, whether or not the state changed.
            if (mEventListener != null) {
                mEventListener!!.onDetectorUpdated()
            }
        }

        /**
         * Checks if this detector indicates driving mode.
         *
         * Driving speed events older than the time to live are ignored.
         *
         * @return True if a recent driving speed was detected.
         */

        override val isDriving: Boolean
            get() = state == SPEED_MODE_DRIVING && (lastDrivingSpeedEventTime
                    + timeToLive > TimeKeeper.timeTracker.currentTimeMillis())

        /**
         * Last driving event time
         */
        @set:Synchronized
        var lastDrivingSpeedEventTime: Long
            get() = mLastDrivingSpeedEventTime
            set(time) {
                mLastDrivingSpeedEventTime = time
            }

        override fun isTimedOut(referenceTime: Long): Boolean {
            // A nextTimeoutTime below 1 never counts as timed out. Otherwise the timer is overdue
            // once the reference time passes it: 5000 against 6000 is true, and 6000 against 6000
            // is false.
            val nextTimeoutTime = nextTimeoutTime
            return (nextTimeoutTime >= 1
                    && nextTimeoutTime < referenceTime)
        }

        /**
         * SPEED_QUEUE_MAX_SIZE equals MINIMUM_SAMPLES, so a full queue is exactly one averaging
         * window. MINIMUM_SPEED, 6.0 m/s, is about 21.6 km/h.
         */
        companion object {
            /**
             * Timeout of the detector timer, in milliseconds.
             */
            protected const val DELAY_MILLIS = 160000L

            /**
             * The queue limit to store speed.
             */
            protected const val SPEED_QUEUE_MAX_SIZE = 10

            private const val TTL = true

            /**
             * Not driving state.
             */
            const val SPEED_MODE_NOT_DRIVING = 0

            /**
             * Currently driving state.
             */
            const val SPEED_MODE_DRIVING = 1

            /**
             * Minimum samples to calculate a speed
             */
            const val MINIMUM_SAMPLES = 10

            /**
             * Minimum average speed to report driving
             */
            const val MINIMUM_SPEED = 6.0f
        }
    }
