package com.melriro.mobile.android.distracteddriving

import android.content.Context
import com.norsatia.android.log.Log

/**
 * Uses changes of the gravity vector over time to detect a moving phone.
 * The motion could be caused by manipulating the phone.
 *
 * Samples are counted (vs averaged) within a window, so that short term bursts of meaningful movement
 * report a changed value quickly.
 */
class InstabilityDetector :
    AbstractDdrGravityDetector(844, GRAVITY_SAMPLE_RATE) {

    private var previousState: Boolean? = null
    private val instability: MutableList<Boolean> = ArrayList()

    private var previousValue: GravityData? = null
    private var beforePrevious: GravityData? = null

    override fun startUpdates(context: Context): Boolean {
        Log.d(LOG_TAG, "Start instability detector")
        return super.startUpdates(context)
    }

    override fun stopUpdates(context: Context): Boolean {
        Log.d(LOG_TAG, "Stop instability detector")
        return super.stopUpdates(context)
    }

    /**
     * Each sample is compared with the one two updates earlier, so the first two samples only fill
     * the history.
     */
    override fun onSampledGravityUpdate(previousTimestamp: Long, data: GravityData) {
        if (beforePrevious != null) {
            val current = data.minus(beforePrevious!!)
            instability.add(current.magnitude > G_THRESHOLD)
            while (instability.size > SAMPLE_WINDOW) {
                instability.removeFirst()
            }
            // More than 2 of the last 10 differences must exceed 0.3: 3 unstable samples mean in
            // motion, 2 do not.
            val inMotion = instability.count { it } > COUNT_THRESHOLD
            // previousState starts null, so the first evaluated sample always sends a record.
            if (inMotion != previousState) {
                Log.d(LOG_TAG, "Phone in motion=$inMotion, previous=$previousState")
                sendRecord(inMotion)
                previousState = inMotion
            }
        }
        beforePrevious = previousValue
        previousValue = data
    }

    override fun onGravityUpdate(data: GravityData) {
    }

    companion object {
        private val LOG_TAG = InstabilityDetector::class.java.simpleName
            private const val SAMPLE_WINDOW = 10
            private const val G_THRESHOLD = 0.3f
            private const val COUNT_THRESHOLD = 2
    }
}
