/*
 * Reports whether the phone is held at a call angle, but only while a call is connected. It
 * registers with the shared CallStateDetector and starts or stops gravity sampling on each call
 * state change, so startUpdates does nothing. Each sample adds a flag to a ten-entry window. Once
 * per LOOKBACK step, the count of true flags decides the reported value with hysteresis.
 */
package com.melriro.mobile.android.distracteddriving

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.norsatia.android.log.Log

class PhoneCallAngleDetector(
    callStateDetector: CallStateDetector
) :
    AbstractDdrGravityDetector(842, GRAVITY_SAMPLE_RATE),
    CallStateDetector.CallStateChangedListener {
    private val recent: MutableList<Boolean> = ArrayList()
    private var wasCallAngle = false
    private var lastReportTime: Long = 0

    init {
        callStateDetector.addCallStateListener(this)
    }

    override fun startUpdates(context: Context): Boolean {
        // no-op; started when a call connects
        return true
    }

    override fun stopUpdates(context: Context): Boolean {
        return stop(context)
    }

    override  fun onCallStateChanged(context: Context, callState: CallStateDetector.CallState) {
        if (callState.isConnected) {
            start(context)
        } else {
            stop(context)
        }
    }

    @VisibleForTesting
    fun start(context: Context): Boolean = super.startUpdates(context)

    @VisibleForTesting
    fun stop(context: Context): Boolean = super.stopUpdates(context)

    override fun onSampledGravityUpdate(previousTimestamp: Long, data: GravityData) {
        if (lastReportTime == 0L) {
            lastReportTime = data.timestamp
        }

        val callAngle = data.y > 0.4 && data.z < 0.45 && data.z > -0.45

        recent.add(callAngle)
        while (recent.size > SAMPLE_WINDOW) {
            recent.removeFirst()
        }

        // The first sample sets lastReportTime, so the first evaluation waits one full LOOKBACK.
        // The mark then advances by a fixed 1000, so after a gap every sample evaluates until the
        // mark catches up.
        if (data.timestamp >= (lastReportTime + LOOKBACK)) {
            val count = recent.count { it }

            // Rises when more than 3 of the last 10 flags are true and falls only when fewer than
            // 3 are, so a count of exactly 3 keeps the last reported value.
            if ((!wasCallAngle) && count > SAMPLE_THRESHOLD) {
                Log.d(LOG_TAG, "Reporting Phone Call Angle detected: true")
                sendRecord(true)
                wasCallAngle = true
            } else if (wasCallAngle) {
                if (count < SAMPLE_THRESHOLD) {
                    Log.d(LOG_TAG, "Reporting Phone Call Angle detected: false")
                    sendRecord(false)
                    wasCallAngle = false
                }
            }

            lastReportTime += LOOKBACK
        }
    }

    override fun onGravityUpdate(data: GravityData) {
    }

    companion object {
        private val LOG_TAG = PhoneCallAngleDetector::class.java.simpleName
        private const val LOOKBACK: Long = 1000
        private const val SAMPLE_WINDOW = 10
        private const val SAMPLE_THRESHOLD = 3
    }
}
