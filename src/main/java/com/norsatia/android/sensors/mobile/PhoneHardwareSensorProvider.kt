/*
 * Keeps one shared flow per sensor type and rate on top of the Android SensorManager.
 * initializeSensorProvider must run first to obtain the manager; until then, subscribeToSensorData
 * returns null. Each flow is a callbackFlow that registers a platform listener and turns each
 * reading into a SensorEvent. shareIn lets every collector of the same type and rate use one
 * listener, which is registered when the first collector arrives and removed when the last one
 * leaves.
 */
package com.norsatia.android.sensors.mobile

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.norsatia.android.log.Log
import com.norsatia.android.sensors.SensorEvent
import com.norsatia.android.timekeeper.TimeKeeper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.shareIn

object PhoneHardwareSensorProvider {
    private var sensorManager: SensorManager? = null
    /**
     * Created on first use. The shared flows' upstream collection runs on the IO dispatcher.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.IO) }
    /**
     * Keyed by sensorSubscriptionId. A null result is never stored, so a lookup that failed is
     * tried again on the next call.
     */
    private val sensorSubscriptionMap =
        mutableMapOf<String, SharedFlow<SensorEvent>>()
    private val TAG = this::class.simpleName

    /**
     * Only the first call that obtains a manager stores it. Later calls keep that manager and just
     * report whether one exists.
     */
    fun initializeSensorProvider(context: Context): Boolean {
        if (sensorManager == null) {
            sensorManager = context.applicationContext
                .getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        }

        return sensorManager != null
    }

    /**
     * Converts a rate in hertz into a sampling period, for example 50 gives 1000000 / 50 = 20000
     * µs. The frequency must be positive.
     */
    private fun delayBetweenRecordsMicroSeconds(frequency: Int): Int {
        return (1000 * 1000) / frequency
    }

    /**
     * For example, type 4 at 50 Hz gives "4:50". The same sensor requested at two rates therefore
     * gets two separate flows and listeners.
     */
    private fun sensorSubscriptionId(sensorType: Int, frequency: Int): String {
        return "$sensorType:$frequency"
    }

    fun subscribeToSensorData(sensorType: Int, frequency: Int = 1): SharedFlow<SensorEvent>? {
        if (sensorSubscriptionMap[sensorSubscriptionId(sensorType, frequency)] != null) {
            return sensorSubscriptionMap[sensorSubscriptionId(sensorType, frequency)]
        }

        if (sensorManager != null) {
            val sensorObj = sensorManager!!.getDefaultSensor(sensorType)

            if (sensorObj != null) {
                sensorSubscriptionMap[sensorSubscriptionId(sensorType, frequency)] =
                    sensorManager!!.sensorEventFlow(sensorObj, frequency)
                        .shareIn(scope, SharingStarted.WhileSubscribed(), 0)

                return sensorSubscriptionMap[sensorSubscriptionId(sensorType, frequency)]
            }
        }

        return null
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun SensorManager.sensorEventFlow(sensor: Sensor, frequency: Int): Flow<SensorEvent> =
        callbackFlow {
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: android.hardware.SensorEvent?) {
                    if (event != null) {
                        // Sent here, in order, before the platform reuses the event object.
                        val data = event.values.copyOf()
                        val type = event.sensor.type
                        val accuracy = event.accuracy
                        val timestamp = event.timestamp
                        // Wall-clock time when the reading is delivered, stored alongside the
                        // platform's own event timestamp.
                        val dateTime = TimeKeeper.timeTracker.currentTimeMillis()

                        val result = trySend(
                            SensorEvent(
                                data,
                                type,
                                accuracy,
                                timestamp,
                                dateTime
                            )
                        )
                        // trySend does not suspend inside the platform callback. If the buffer is
                        // full or the channel is closed, the reading is dropped and only logged.
                        if (result.isFailure) {
                            Log.e(TAG, "Failed to send data: ${result.exceptionOrNull()}")
                        }
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                    // No-op.
                }
            }

            // The period in microseconds is passed to the platform as the requested sampling
            // delay.
            registerListener(listener, sensor, delayBetweenRecordsMicroSeconds(frequency))

            // Runs when the shared flow stops collecting, which removes the listener from the
            // platform.
            awaitClose { unregisterListener(listener, sensor) }
        }
}
