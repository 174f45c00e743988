/*
 * Exposes the phone's linear acceleration sensor through the LinearAccelerationProvider contract
 * by requesting Sensor.TYPE_LINEAR_ACCELERATION readings from the shared
 * PhoneHardwareSensorProvider at the caller's rate.
 */
package com.norsatia.android.sensors.mobile

import android.hardware.Sensor
import com.norsatia.android.sensors.LinearAccelerationProvider
import com.norsatia.android.sensors.SensorEvent
import kotlinx.coroutines.flow.SharedFlow

class PhoneHardwareLinearAccelerationProvider: LinearAccelerationProvider() {
    override val source: String
        get() = "Default"

    override fun subscribeToLinearAccelerationUpdates(frequency: Int): SharedFlow<SensorEvent>? {
        return PhoneHardwareSensorProvider
            .subscribeToSensorData(Sensor.TYPE_LINEAR_ACCELERATION, frequency)
    }

    override fun subscribeToLinearAccelerationUpdatesHardFrequency(frequency: Int): SharedFlow<List<SensorEvent>>? {
        val sensorFlow = PhoneHardwareSensorProvider
            .subscribeToSensorData(Sensor.TYPE_LINEAR_ACCELERATION, frequency)

        // Repeated calls with the same frequency reuse the provider's cached flow for this type. A
        // null result, when the sensor or manager is missing, is returned unchanged.
        return sensorFlow?.let { subscribeAtHardFrequency(it, frequency) }
    }
}
