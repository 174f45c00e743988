/*
 * Reads gravity sensor events on an IO coroutine, scales each to multiples of Earth gravity, and
 * passes every event to onGravityUpdate. At most one down-sampled tick per event goes to
 * onSampledGravityUpdate. startUpdates blocks until the subscription succeeds or fails, and both
 * start and stop call reset to cancel the job and clear the sampling clock.
 */
package com.melriro.mobile.android.distracteddriving

import android.content.Context
import android.hardware.SensorManager

import com.norsatia.android.log.Log
import com.norsatia.android.sensors.SensorEvent
import com.norsatia.android.sensors.SensorProviderManager

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class AbstractDdrGravityDetector(recordType: Int, private val sampleRate: Int) : DdrDetector(recordType) {

    var job: Job? = null

    private var previousTimestamp: Long = 0

    /**
     * Integer division: a rate of 50 gives 20 ms, 30 gives 33 ms, and a rate of 0 throws
     * ArithmeticException.
     */
    protected val sampleInterval: Long get() = ONE_SECOND_MILLIS / sampleRate

    override fun startUpdates(context: Context): Boolean {
        reset() // ensure reset happens first

        val latch = CountDownLatch(1)
        var startSuccess = false

        job = CoroutineScope(Dispatchers.IO).launch {
            val gravityProvider = SensorProviderManager.defaultGravityProvider
            val flow =
                gravityProvider.subscribeToGravityUpdates(sampleRate)

            if (flow == null) {
                Log.e(LOG_TAG, "Gravity Provider Not Available")
                latch.countDown()
                return@launch
            }
            startSuccess = true
            latch.countDown()

            flow.collect {
                val gravityData = GravityData(it)
                onGravityUpdate(gravityData)

                // The first event seeds the clock one interval back so it samples at once; for
                // example, at 20 ms with a first event at 1000, previous becomes 980.
                if (previousTimestamp == 0L) previousTimestamp = gravityData.timestamp - sampleInterval

                if (gravityData.timestamp - previousTimestamp >= sampleInterval) {
                    onSampledGravityUpdate(previousTimestamp, gravityData)
                    // The clock advances one interval per event rather than jumping to the event
                    // time. For example, with previous at 980 and an event at 1100, the clock
                    // moves to 1000, and an event at 1120 samples again.
                    previousTimestamp += sampleInterval
                }
            }
        }

        // On a 30-second timeout this returns false, even though the coroutine may still start
        // collecting later.
        latch.await(30, TimeUnit.SECONDS)

        return startSuccess
    }

    override fun stopUpdates(context: Context): Boolean {
        reset()
        return true
    }

    protected open fun reset() {
        job?.cancel()
        job = null
        previousTimestamp = 0
    }

    protected abstract fun onGravityUpdate(data: GravityData)

    protected abstract fun onSampledGravityUpdate(previousTimestamp: Long, data: GravityData)

    class GravityData() {
        var timestamp: Long = 0L
        val normalized: FloatArray = FloatArray(3)

        constructor(sensorEvent: SensorEvent) : this() {
            timestamp = sensorEvent.timeMillis
            normalized[0] = sensorEvent.values[0] / SensorManager.GRAVITY_EARTH
            normalized[1] = sensorEvent.values[1] / SensorManager.GRAVITY_EARTH
            normalized[2] = sensorEvent.values[2] / SensorManager.GRAVITY_EARTH
        }

        val x: Float get() = normalized[0]

        val y: Float get() = normalized[1]

        val z: Float get() = normalized[2]

        val magnitude: Float get() = sqrt(x * x + y * y + z * z)

        // Timestamps are subtracted too, so the result's timestamp is an elapsed time.
        operator fun minus(other: GravityData): GravityData {
            val diff = GravityData()
            diff.timestamp = timestamp - other.timestamp
            diff.normalized[0] = normalized[0] - other.normalized[0]
            diff.normalized[1] = normalized[1] - other.normalized[1]
            diff.normalized[2] = normalized[2] - other.normalized[2]
            return diff
        }

        override fun toString(): String = "GravityData(timestamp=$timestamp, x=$x, y=$y, z=$z)"
    }

    protected companion object {
        private val LOG_TAG = AbstractDdrGravityDetector::class.java.simpleName
        const val ONE_SECOND_MILLIS: Long = 1000L
    }
}
