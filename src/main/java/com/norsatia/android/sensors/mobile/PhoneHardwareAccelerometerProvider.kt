/*
 * Exposes the phone's built-in accelerometer through the AccelerometerProvider contract by asking
 * the shared PhoneHardwareSensorProvider for a stream of Sensor.TYPE_ACCELEROMETER readings at the
 * requested rate.
 */
package com.norsatia.android.sensors.mobile

import android.hardware.Sensor
import com.norsatia.android.sensors.AccelerometerProvider
import com.norsatia.android.sensors.SensorEvent
import kotlinx.coroutines.flow.SharedFlow

class PhoneHardwareAccelerometerProvider: AccelerometerProvider() {
    override val source: String
        get() = "Default"

    override fun subscribeToAccelerometerUpdates(frequency: Int): SharedFlow<SensorEvent>? {
        return PhoneHardwareSensorProvider
            .subscribeToSensorData(Sensor.TYPE_ACCELEROMETER, frequency)
    }

    override fun subscribeToAccelerometerUpdatesHardFrequency(frequency: Int): SharedFlow<List<SensorEvent>>? {
        val sensorFlow = PhoneHardwareSensorProvider
            .subscribeToSensorData(Sensor.TYPE_ACCELEROMETER, frequency)

        // If the shared provider has no flow, for example before it is initialized or on a device
        // without this sensor, null is returned and subscribeAtHardFrequency is not called.
        return sensorFlow?.let { subscribeAtHardFrequency(it, frequency) }
    }
}
