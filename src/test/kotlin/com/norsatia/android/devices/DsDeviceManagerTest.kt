/*
 * Tests Bluetooth detection through DsDeviceManager and DeviceTripValidator under Robolectric. The
 * shadow adapter holds one bonded device. Connections are made by broadcasting ACL connected
 * intents and idling the main looper. Time passes either by idling the looper for a duration or by
 * advancing a test dispatcher. One listener records every callback as a string in events, so each
 * test compares the exact sequence of callbacks.
 */
package com.norsatia.android.devices

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.melriro.mobile.android.tripdetection.TripValidatorCallbackListener
import com.melriro.mobile.android.tripdetection.validators.DeviceTripValidator
import com.norsatia.android.devices.listeners.DsDeviceUpdateListener
import com.norsatia.android.handlers.DsResult
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DsDeviceManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    @Suppress("DEPRECATION")
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
    private val events = mutableListOf<String>()
    private val listener = object : DsDeviceUpdateListener, TripValidatorCallbackListener {
        override fun onDeviceUpdated(device: DsDevice?) { events.add("found ${device?.address}") }
        override fun onScanFinished(status: DsResult) { events.add("finished ${status.isSuccess}") }
        override fun onTripValidated() { events.add("validated") }
        override fun onTripDiscarded(reason: String) { events.add("discarded") }
    }

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // With only this device bonded, loadDevices returns just its address.
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    private fun connect(address: String) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)))
        // Idling after the broadcast runs the receivers before the test's next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun detectionReportsTheKnownDeviceThenTheScansEnd() {
        val known = DsDeviceManager.loadDevices()
        assertEquals(listOf(device.address), known.map { it.address })
        DsDeviceManager.startDeviceDetection(app, known, 10_000, listener)
        // The unknown address connects first and is never reported; only the bonded device yields
        // "found", followed by a successful finish.
        connect("00:00:00:00:00:01")
        connect(device.address)
        pass(10)
        assertEquals(listOf("found ${device.address}", "finished true"), events)

        events.clear()
        // With no connection, nothing is reported after 9 s, and at the full 10 000 ms the scan
        // finishes unsuccessfully.
        DsDeviceManager.startDeviceDetection(app, known, 10_000, listener)
        pass(9)
        assertEquals(emptyList<String>(), events)
        pass(1)
        assertEquals(listOf("finished false"), events)

        events.clear()
        DsDeviceManager.startDeviceDetection(app, known, 10_000, listener)
        // Stopping right after starting means neither the later connection nor the timeout reports
        // anything.
        DsDeviceManager.stopDeviceDetection(app, listener)
        connect(device.address)
        pass(10)
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun deviceValidatorValidatesOnTheDeviceAndStopEndsAScanInFlight() {
        // The dispatcher keeps the validator's coroutine time apart from looper time, so each is
        // advanced by hand.
        val dispatcher = StandardTestDispatcher()
        val validator = DeviceTripValidator(listener, app, dispatcher)
        validator.start(app)
        // Once just past 30 000 ms of dispatcher time, a connection of the bonded device validates
        // the trip.
        dispatcher.scheduler.advanceTimeBy(30_001)
        connect(device.address)
        assertEquals(listOf("validated"), events)

        events.clear()
        validator.start(app)
        dispatcher.scheduler.advanceTimeBy(30_001) // a scan is running
        // Stopping while a scan runs must end it: the later connection and four rounds of 10 s
        // looper time plus 40 s dispatcher time produce no callback.
        validator.stop(app)
        connect(device.address)
        repeat(4) {
            pass(10)
            dispatcher.scheduler.advanceTimeBy(40_000)
        }
        assertEquals(emptyList<String>(), events)
    }
}
