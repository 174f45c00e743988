/*
 * Owns three child detectors and routes all their events through one child listener, which lets
 * only notDriving through the shouldReport gate; driving and other child events are dropped. Start
 * resets the once-per-start flag, attaches the listener and starts each child. The GPS state child
 * gets the LocationManager as its only parameter. Stop stops each child and then detaches the
 * listener from it.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context
import com.norsatia.android.log.Log

/**
 * Detects the end of a drive from activity results and speed, and optionally from the GPS being
 * turned off. A child's notDriving is passed on when neither activity nor speed still indicates
 * driving, or when it carries full confidence (100); it is passed on at most once per start.
 */
class StopDetectorActivityAndGPS(
    private val context: Context,
    private val gpsStateDetector: LocationStateDetector?,
    listener: EventListener,
    private val activityDetector: StopActivityDetector,
    private val speedDetector: SpeedDetector
) : Detector() {

    /**
     * Guarded by this object's lock; reset by start and set by the first notDriving that passes.
     */
    private var hasReported = false

    init {
        mActivityDetector = activityDetector
        mSpeedDetector = speedDetector
        setDetectorListener(listener)
    }

    private val childListener = object : EventListener {
        override fun onEventDetected(event: DriveManagerEvent?) {
            // Events without a confidence count as 0, so they pass only when neither child still
            // reports driving.
            onEventDetected(event, 0)
        }

        override fun onEventDetected(event: DriveManagerEvent?, param: Int) {
            if (event == DriveManagerEvent.notDriving && shouldReport(param)) {
                Log.i(LOG_TAG, "Drive stopped, reporting NOT DRIVING with confidence $param")
                mEventListener?.onEventDetected(DriveManagerEvent.notDriving, param)
            }
        }

        override fun onDetectorUpdated() {
            this@StopDetectorActivityAndGPS.onDetectorUpdated()
        }
    }

    @Synchronized
    private fun shouldReport(confidence: Int): Boolean {
        // For example, while speed still reports driving, notDriving at 80 is held back and at 100
        // it passes. After one passes, later ones wait for the next start.
        if (hasReported || (isDriving && confidence < 100)) {
            return false
        }
        hasReported = true
        return true
    }

    override fun start(context: Context, timestamp: Long, params: List<Any>) {
        Log.d(LOG_TAG, "Start stop detector")
        synchronized(this) { hasReported = false }
        activityDetector.setDetectorListener(childListener)
        activityDetector.start(context, timestamp, params)
        speedDetector.setDetectorListener(childListener)
        speedDetector.start(context, timestamp, params)
        gpsStateDetector?.let {
            it.setDetectorListener(childListener)
            it.start(context, timestamp, listOf(context.getSystemService(Context.LOCATION_SERVICE)))
        }
    }

    override fun stop(context: Context) {
        Log.d(LOG_TAG, "Stop stop detector")
        activityDetector.stop(context)
        activityDetector.setDetectorListener(null)
        speedDetector.stop(context)
        speedDetector.setDetectorListener(null)
        gpsStateDetector?.let {
            it.stop(context)
            it.setDetectorListener(null)
        }
    }

    override val isDriving: Boolean
        get() = activityDetector.isDriving || speedDetector.isDriving

    companion object {
        private val LOG_TAG = StopDetectorActivityAndGPS::class.java.simpleName
    }
}
