/*
 * Exposes the phone's gyroscope through the GyroscopeProvider contract by requesting
 * Sensor.TYPE_GYROSCOPE readings from the shared PhoneHardwareSensorProvider at the caller's rate.
 */
package com.norsatia.android.sensors.mobile

import android.hardware.Sensor
import com.norsatia.android.sensors.GyroscopeProvider
import com.norsatia.android.sensors.SensorEvent
import kotlinx.coroutines.flow.SharedFlow

class PhoneHardwareGyroscopeProvider: GyroscopeProvider() {
    override val source: String
        get() = "Default"

    override fun subscribeToGyroscopeUpdates(frequency: Int): SharedFlow<SensorEvent>? {
        return PhoneHardwareSensorProvider
            .subscribeToSensorData(Sensor.TYPE_GYROSCOPE, frequency)
    }

    override fun subscribeToGyroscopeUpdatesHardFrequency(frequency: Int): SharedFlow<List<SensorEvent>>? {
        val sensorFlow = PhoneHardwareSensorProvider
            .subscribeToSensorData(Sensor.TYPE_GYROSCOPE, frequency)

        // The same frequency is used for the underlying subscription and for
        // subscribeAtHardFrequency; a null flow, when the sensor or manager is missing, is passed
        // back as null.
        return sensorFlow?.let { subscribeAtHardFrequency(it, frequency) }
    }
}
