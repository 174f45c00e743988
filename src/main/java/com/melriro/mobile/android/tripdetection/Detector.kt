package com.melriro.mobile.android.tripdetection

import androidx.annotation.VisibleForTesting
import com.norsatia.android.log.Log

abstract class Detector : Timeout(), DataAnalyzer, EventListener {

    @JvmField
    var mActivityDetector: Detector? = null
    @JvmField
    var mSpeedDetector: SpeedDetector? = null

    open var confidence = LOW
        protected set

    companion object {
        private val LOG_TAG = Detector::class.java.simpleName
        protected const val LOW = 0
    }

    /**
     * Replacing an existing listener is only logged, never rejected; the new listener always takes
     * its place.
     */
    fun setDetectorListener(listener: EventListener?) {
        setEventListener(listener)
        if (mEventListener != null && listener != null) {
            Log.d(LOG_TAG, "Listener $listener was set again without unregistering the previous one")
        }

        mEventListener = listener
    }

    /**
     * With no listener set, every forwarded event and update is dropped.
     */
    override fun onEventDetected(event: DriveManagerEvent?, confidence: Int) {
        mEventListener?.onEventDetected(event, confidence)
    }

    override fun onEventDetected(event: DriveManagerEvent?) {
        mEventListener?.onEventDetected(event)
    }

    override fun onDetectorUpdated() {
        mEventListener?.onDetectorUpdated()
    }

    /**
     * A timeout is reported as a plain event, with no confidence value.
     */
    override fun onTimeout(event: DriveManagerEvent) {
        Log.d(LOG_TAG, "${this::class.java.simpleName} Timeout, reporting $event")
        mEventListener?.onEventDetected(event)
    }

    /**
     * Returns whether or not the detector considers the driver to be actively driving at this moment
     * in time. This method should be overridden for any detector that has a sustained state of driving.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    open val isDriving: Boolean
        get() {
            // Logged as an error so detectors that never override this show up in logs; they never
            // count as driving.
            Log.e(LOG_TAG, "${this::class.java.simpleName} Calling default isDriving() method, always false")
            return false
        }
}
