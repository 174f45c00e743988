/*
 * Exposes the phone's gravity sensor through the GravityProvider contract by requesting
 * Sensor.TYPE_GRAVITY readings from the shared PhoneHardwareSensorProvider at the caller's rate.
 */
package com.norsatia.android.sensors.mobile

import android.hardware.Sensor
import com.norsatia.android.sensors.GravityProvider
import com.norsatia.android.sensors.SensorEvent
import kotlinx.coroutines.flow.SharedFlow

class PhoneHardwareGravityProvider: GravityProvider() {
    override val source: String
        get() = "Default"

    override fun subscribeToGravityUpdates(frequency: Int): SharedFlow<SensorEvent>? {
        return PhoneHardwareSensorProvider
            .subscribeToSensorData(Sensor.TYPE_GRAVITY, frequency)
    }

    override fun subscribeToGravityUpdatesHardFrequency(frequency: Int): SharedFlow<List<SensorEvent>>? {
        val sensorFlow = PhoneHardwareSensorProvider
            .subscribeToSensorData(Sensor.TYPE_GRAVITY, frequency)

        // A null flow, such as when no gravity sensor is present or the manager is not yet set up,
        // is returned as null instead of being wrapped.
        return sensorFlow?.let { subscribeAtHardFrequency(it, frequency) }
    }
}
