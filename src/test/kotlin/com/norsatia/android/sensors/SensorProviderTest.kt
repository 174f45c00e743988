/*
 * These tests cover the phone sensor layer. PhoneHardwareSensorProvider turns SensorManager
 * callbacks into a shared flow per sensor type, and SensorProviderManager exposes one default
 * provider per sensor, whose records batch readings into one record per second. Events are
 * injected through the Robolectric SensorManager shadow. collectAll starts collectors in the class
 * scope and returns lists that fill concurrently, which the tests poll with until. The hardware
 * provider keeps its SensorManager and flows in static fields, so forgetHardwareProvider clears
 * them before each test, and tearDown cancels the scope so no collector outlives a test.
 */
package com.norsatia.android.sensors

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import com.norsatia.android.FakeClock
import com.norsatia.android.provider.RecordProvider
import com.norsatia.android.provider.Recordable
import com.norsatia.android.resetDeviceState
import com.norsatia.android.sensors.mobile.PhoneHardwareSensorProvider
import com.norsatia.android.timekeeper.TimeKeeper
import com.norsatia.android.until
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SensorProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the manager the tests shadow to add sensors and push events.
     */
    private val sm = app.getSystemService(SensorManager::class.java)
    /**
     * The order matters: index i picks the rate and record type checked later, and the x value
     * sent for that sensor.
     */
    private val types = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
        Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD)
    /**
     * Collectors from every test share this scope and are cancelled together.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @After
    fun tearDown() {
        scope.cancel()
        resetDeviceState()
    }

    /**
     * Only x varies. The fixed y and z of 1.23456 and -0.5 appear in record payloads as 1.235 and
     * -0.500.
     */
    private fun event(sensor: Sensor, x: Float, ns: Long) =
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, 1.23456f, -0.5f)).setTimestamp(ns).build()

    /**
     * CopyOnWriteArrayList is used because collectors append on IO threads while the test thread
     * reads sizes and contents.
     */
    private fun <T> collectAll(flows: List<SharedFlow<T>>): List<MutableList<T>> =
        flows.map { flow -> CopyOnWriteArrayList<T>().also { got -> scope.launch { flow.collect { got += it } } } }

    /** The hardware provider keeps the first SensorManager and its flows for the process. */
    private fun forgetHardwareProvider() {
        // The static sensorManager is nulled so the next initialize call binds the current
        // Robolectric SensorManager, and the subscription map is emptied so no old flow is
        // returned.
        for (name in listOf("sensorManager", "sensorSubscriptionMap")) {
            val field = PhoneHardwareSensorProvider::class.java.getDeclaredField(name).apply { isAccessible = true }
            if (name == "sensorManager") field.set(null, null) else (field.get(null) as MutableMap<*, *>).clear()
        }
    }

    @Test
    fun hardwareEventsAreReadInTheCallbackInOrder() {
        forgetHardwareProvider()
        // The accelerometer is added before initialization, and initialization then reports
        // success.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sm).addSensor(it) }
        assertTrue(PhoneHardwareSensorProvider.initializeSensorProvider(app))
        // The flow for the accelerometer at a rate of 50.
        val got = collectAll(listOf(PhoneHardwareSensorProvider.subscribeToSensorData(Sensor.TYPE_ACCELEROMETER, 50)!!)).single()
        until { shadowOf(sm).listeners.size == 1 }
        // The platform reuses one event object, so its values change once the callback returns.
        val reused = event(sensor, 0f, 77L)
        // The same event object is sent 20 times with x set to 0 through 19. Collecting exactly
        // 0..19 in order shows that each callback copies the values before returning.
        for (i in 0 until 20) {
            reused.values[0] = i.toFloat()
            shadowOf(sm).sendSensorEventToListeners(reused, sensor)
        }
        until { got.size == 20 }
        assertEquals((0 until 20).map { it.toFloat() }, got.map { it.values[0] })
    }

    @Test
    fun phoneSensorsStreamEventsAndBatchRecordsAtTheirRates() {
        forgetHardwareProvider()
        // Five shadow sensors are created, but magnetic field is left off the device for now.
        val sensors = types.map { ShadowSensor.newInstance(it) }
        sensors.dropLast(1).forEach { shadowOf(sm).addSensor(it) }
        val clock = FakeClock(1_700_000_000_000L, 9_000L)
        TimeKeeper.setInstance(clock)
        val m = SensorProviderManager
        // Initialization succeeds even with magnetic field missing.
        assertTrue(m.initializeDefaultProviders(app))
        // Looking up a provider by the name "Default" returns the same instance as the matching
        // default property.
        assertSame(m.defaultAccelerometerProvider, m.getAccelerometerProvider("Default"))
        assertSame(m.defaultGyroscopeProvider, m.getGyroscopeProvider("Default"))
        assertSame(m.defaultGravityProvider, m.getGravityProvider("Default"))
        assertSame(m.defaultLinearAccelerationProvider, m.getLinearAccelerationProvider("Default"))
        assertSame(m.defaultMagneticFieldProvider, m.getMagneticFieldProvider("Default"))
        // A device without the sensor gives no flow; the lookup is retried on the next call.
        assertNull(m.defaultMagneticFieldProvider.subscribeToMagneticFieldUpdates(50))
        // Magnetic field is added after the failed lookup, and the next subscribe call finds it.
        shadowOf(sm).addSensor(sensors.last())

        val raw = collectAll(listOf(m.defaultAccelerometerProvider.subscribeToAccelerometerUpdates(50)!!,
            m.defaultGyroscopeProvider.subscribeToGyroscopeUpdates(50)!!, m.defaultGravityProvider.subscribeToGravityUpdates(50)!!,
            m.defaultLinearAccelerationProvider.subscribeToLinearAccelerationUpdates(50)!!,
            m.defaultMagneticFieldProvider.subscribeToMagneticFieldUpdates(50)!!))
        // One listener per sensor type must be registered before events are sent.
        until { shadowOf(sm).listeners.size == 5 }
        // Sensor i gets x = i and a timestamp of 77 ns.
        sensors.forEachIndexed { i, s -> shadowOf(sm).sendSensorEventToListeners(event(s, i.toFloat(), 77L), s) }
        until { raw.all { it.size == 1 } }
        raw.forEachIndexed { i, got ->
            val e = got.single()
            assertEquals(types[i], e.sensorType)
            assertArrayEquals(floatArrayOf(i.toFloat(), 1.23456f, -0.5f), e.values, 0f)
            // timeNanos is the event's own timestamp.
            assertEquals(77L, e.timeNanos)
            // timeMillis comes from TimeKeeper's clock, not from the event.
            assertEquals(clock.now, e.timeMillis)
        }
        // Only the scope's child jobs are cancelled, so the scope stays usable for the record
        // collectors. Removing the last collectors unregisters every listener.
        scope.coroutineContext[kotlinx.coroutines.Job]!!.children.forEach { it.cancel() }
        until { shadowOf(sm).listeners.isEmpty() }

        // Records: one per second per sensor, each with its own rate of evenly spaced x,y,z triples.
        val rates = listOf(10, 5, 2, 3, 4)
        // Each sensor gets a different rate so that each payload's length shows the rate that
        // applied.
        m.setAccelerometerRate(10); m.setGyroscopeRate(5); m.setGravityRate(2)
        m.setLinearAccelerationRate(3); m.setMagneticFieldRate(4)
        val providers: List<RecordProvider> = listOf(m.defaultAccelerometerProvider, m.defaultGyroscopeProvider,
            m.defaultGravityProvider, m.defaultLinearAccelerationProvider, m.defaultMagneticFieldProvider)
        // Record flows take the app context and subscribe to the sensors themselves, so five
        // listeners come back.
        val records = collectAll(providers.map { it.subscribeToRecords(app) })
        until { shadowOf(sm).listeners.size == 5 }
        // Events are sent for about 2.6 s, one round every 40 ms. The counter n serves as both x
        // and the nanosecond timestamp.
        val end = System.currentTimeMillis() + 2600
        var n = 0L
        while (System.currentTimeMillis() < end) { // about 25 events per second per sensor
            sensors.forEach { shadowOf(sm).sendSensorEventToListeners(event(it, n.toFloat(), n), it) }
            n++
            Thread.sleep(40)
        }
        // Each sensor must have produced at least two per-second records.
        until { records.all { it.size >= 2 } }
        // This waits past one more second so a batch still open is emitted, then another second
        // shows no further records while no events arrive.
        Thread.sleep(1100)
        val counts = records.map { it.size }
        Thread.sleep(1100) // seconds without events give no record
        assertEquals(counts, records.map { it.size })
        val recordTypes = listOf(Recordable.ACC, Recordable.GYRO, Recordable.GRAVITY, Recordable.ACC_USER, Recordable.MAG)
        records.forEachIndexed { i, got ->
            for (r in got) {
                assertEquals(recordTypes[i], r.recordType)
                assertEquals(clock.now, r.timestamp)
                // For the accelerometer at rate 10, the payload is "10" followed by ten groups of
                // ",x.000,1.235,-0.500". x is always a whole number, so it always ends in .000.
                assertTrue(r.payload, Regex("${rates[i]}(,\\d+\\.000,1\\.235,-0\\.500){${rates[i]}}").matches(r.payload!!))
            }
        }

        // Setting the instance to null puts the real clocks back: elapsed realtime matches
        // SystemClock, and wall time falls within a second of the system clock.
        TimeKeeper.setInstance(null)
        assertEquals(SystemClock.elapsedRealtime(), TimeKeeper.timeTracker.elapsedRealtime())
        assertTrue(Math.abs(System.currentTimeMillis() - TimeKeeper.timeTracker.currentTimeMillis()) < 1000)
    }
}
