/*
 * Exposes the phone's magnetometer through the MagneticFieldProvider contract by requesting
 * Sensor.TYPE_MAGNETIC_FIELD readings from the shared PhoneHardwareSensorProvider at the caller's
 * rate.
 */
package com.norsatia.android.sensors.mobile

import android.hardware.Sensor
import com.norsatia.android.sensors.MagneticFieldProvider
import com.norsatia.android.sensors.SensorEvent
import kotlinx.coroutines.flow.SharedFlow

class PhoneHardwareMagneticFieldProvider: MagneticFieldProvider() {
    override val source: String
        get() = "Default"

    override fun subscribeToMagneticFieldUpdates(frequency: Int): SharedFlow<SensorEvent>? {
        return PhoneHardwareSensorProvider
            .subscribeToSensorData(Sensor.TYPE_MAGNETIC_FIELD, frequency)
    }

    override fun subscribeToMagneticFieldUpdatesHardFrequency(frequency: Int): SharedFlow<List<SensorEvent>>? {
        val sensorFlow = PhoneHardwareSensorProvider
            .subscribeToSensorData(Sensor.TYPE_MAGNETIC_FIELD, frequency)

        // When the shared provider returns null, because the manager is uninitialized or the
        // device has no magnetometer, this also returns null rather than building a batched flow.
        return sensorFlow?.let { subscribeAtHardFrequency(it, frequency) }
    }
}
