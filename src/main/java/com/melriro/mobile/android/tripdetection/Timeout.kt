/*
 * Runs a cancellable countdown through CoroutineTimer and, when it fires, reports a drive event to
 * the registered listener. Each start cancels the previous countdown first. Arming and cancelling
 * happen under mLock, and nextTimeoutTime keeps the absolute deadline so isTimedOut can test it
 * against a given clock value.
 */
package com.melriro.mobile.android.tripdetection

import androidx.annotation.VisibleForTesting
import com.norsatia.android.log.Log
import com.norsatia.android.timekeeper.TimeKeeper

/**
 * Implementation responsible for fallback procedure in case of timeouts in states.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
abstract class Timeout : TimeoutInterface {

    private var isTimerRunning = false
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    var cTimer = CoroutineTimer()

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    var mEventListener: EventListener? = null

    /**
     * Absolute deadline in TimeKeeper milliseconds, where 0 means none is set. With a deadline of
     * 1000, isTimedOut(1001) is true but isTimedOut(1000) is false.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @JvmField
    @Volatile
    var nextTimeoutTime = 0L

    protected val mLock = Any()

    override fun setEventListener(eventListener: EventListener?) {
        mEventListener = eventListener
    }

    //-----------------------------------------------------
    // Start/Stop/Reset
    //-----------------------------------------------------
    override fun startFallbackTimer(event: DriveManagerEvent, delay: Long) {
        // Cancels any pending countdown and clears the deadline. stopTimer also clears the running
        // flag, so the flag is set again on the next line.
        stopTimer()
        isTimerRunning = true

        Log.d(LOG_TAG, " Start  timer: $delay")

        synchronized(mLock) {
            cTimer.createTimer(delay) {
                onTimeout(event)
            }
        }

        // A delay of 500 at clock 10000 gives a deadline of 10500.
        nextTimeoutTime = TimeKeeper.timeTracker.currentTimeMillis() + delay
    }

    override fun startTimer(time: Long) {
        isTimerRunning = true
        startFallbackTimer(DriveManagerEvent.notDriving, time)
    }

    override fun stopTimer() {
        isTimerRunning = false
        Log.d(LOG_TAG, "${javaClass.simpleName} Stop timer")

        synchronized(mLock) {
            cTimer.cancelTimer()
            nextTimeoutTime = 0L
        }
    }

    override fun isTimerStillRunning() = isTimerRunning

    override fun reset() {}

    //-----------------------------------------------------
    // Timeout
    //-----------------------------------------------------
    open fun isTimedOut(referenceTime: Long) = (nextTimeoutTime > 0) && nextTimeoutTime < referenceTime

    override fun onTimeout(event: DriveManagerEvent) {
        isTimerRunning = false
        Log.d(LOG_TAG, "${javaClass.simpleName} Timeout, reporting $event")
        // With no listener set, the event is dropped after the flag is cleared.
        mEventListener?.onEventDetected(event)
    }

    companion object {
        private val LOG_TAG = Timeout::class.java.simpleName
    }
}
