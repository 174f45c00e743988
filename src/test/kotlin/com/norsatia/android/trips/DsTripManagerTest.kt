/*
 * These tests cover DsTripManager from start to finish under Robolectric. They enable and disable
 * it, detect trips from wakeUp, drive and walk sequences, write trip files, upload them to the
 * StandIns REST server and schedule heartbeat work. A listener records every DsTripStatus, and
 * states keeps only the successful ones, so error statuses from Play services requests don't spoil
 * ordered checks. Trip files are read from the injected trips directory, and uploads are found in
 * the server's request log. tearDown removes the listener, clears the Wi-Fi-only flag and resets
 * device state, because DsTripManager is one shared object.
 */
package com.norsatia.android.trips

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Directories
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.portal.device.Device
import com.melriro.mobile.android.portal.device.DeviceService
import com.melriro.mobile.android.tripdetection.ActivityBroadcastReceiver
import com.melriro.mobile.android.tripdetection.DriveManager
import com.melriro.mobile.android.tripdetection.GeofenceBroadcastReceiver
import com.norsatia.android.resetDeviceState
import com.norsatia.android.trips.DsTripStatus.TripState.DISABLED
import com.norsatia.android.trips.DsTripStatus.TripState.ENABLED
import com.norsatia.android.trips.DsTripStatus.TripState.STARTED
import com.norsatia.android.trips.DsTripStatus.TripState.STOPPED
import com.norsatia.android.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandIns
import standin.await
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DsTripManagerTest {

    @get:Rule val standIns = StandIns()
    private val app = RuntimeEnvironment.getApplication()
    private val statuses = CopyOnWriteArrayList<DsTripStatus>()
    private val listener = object : DsTripManager.TripStatusListener {
        override fun onTripStatusUpdate(status: DsTripStatus) { statuses.add(status) }
    }
    /**
     * This drops error statuses so sequences such as STARTED then STOPPED can be compared exactly.
     */
    private val states get() = statuses.filter { it.status.isSuccess }.map { it.tripState }
    private val heartbeat = DsHeartbeat::class.java.name

    /**
     * The files are sorted by name for a stable order. The directory must exist, or the !! throws.
     */
    private fun trips(): List<File> = Container.tdu.inject<Directories>().trips.listFiles()!!.sortedBy { it.name }
    /**
     * This waits at most 10 s for the unique heartbeat work and expects exactly one entry.
     */
    private fun heartbeatState() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(heartbeat).get(10, TimeUnit.SECONDS).single().state
    /**
     * Each request is recorded as text starting with its method and path, so uploads are picked
     * out by prefix.
     */
    private fun uploadsPosted() = standIns.rest.requests.filter { it.startsWith("POST /trips/") }

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        DsTripManager.addTripStatusListener(listener)
    }

    @After fun tearDown() {
        DsTripManager.removeTripStatusListener(listener)
        DsTripManager.isUploadWiFiOnly = false
        resetDeviceState()
    }

    @Test
    fun startEnablesTripManagementAndTheHeartbeatRunsOnTheAppsOwnWorkManager() {
        // With no call made in this test, the manager already reports ENABLED and both broadcast
        // receivers have callbacks set.
        assertEquals(ENABLED, DsTripManager.currentTripState)
        assertTrue(DsTripManager.tripManagerStatus.isEnabled)
        assertNotNull(GeofenceBroadcastReceiver.geofenceCallback)
        assertNotNull(ActivityBroadcastReceiver.activityListener)
        // No test WorkManager: the app's own initializes on demand, from HostApplication.
        WorkManagerImpl.setDelegate(null)
        // Both the delegate and the static default instance are cleared, so getInstance has to
        // build WorkManager again.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        signedIn { DsTripManager.enableTripManager(app) }
        // An exact class check on the instance that enabling the trip manager used.
        assertEquals(WorkManagerImpl::class.java, WorkManager.getInstance(app).javaClass)
        assertEquals(WorkInfo.State.ENQUEUED, heartbeatState())
    }

    @Test
    fun detectedTripIsReportedWrittenUploadedAndDeleted() = signedIn {
        restartTripManager(app)
        assertTrue(statuses.any { it.status.isError }) // Play services requests fail under Robolectric
        // The statuses from restarting are cleared so only those caused by the simulated trip
        // remain.
        statuses.clear()
        // A wake-up followed by driving is the sequence that leads to STARTED.
        wakeUp(app)
        drive(app)
        until { STARTED in states }
        assertEquals(STARTED, DsTripManager.currentTripState)
        walk(app)
        // The trip is uploaded and deleted as soon as it is written, so only the upload shows it.
        until(10_000) { uploadsPosted().isNotEmpty() && trips().isEmpty() }
        assertEquals(listOf(STARTED, STOPPED), states)
        assertEquals(STOPPED, DsTripManager.currentTripState)
        val upload = uploadsPosted().single()
        val name = upload.removePrefix("POST /trips/").substringBefore(' ')
        // The name is the current device identifier, then a number, then _3.cryptrip.
        assertTrue(name, name.matches(Regex("${RefreshDeviceIdHelper().getCurrentIdentifier()}_\\d+_3\\.cryptrip")))
        // The request body starts after a space and is a full armored message.
        assertTrue(upload.contains(" -----BEGIN CRYPTO MESSAGE-----\n") && upload.endsWith("-----END CRYPTO MESSAGE-----"))
        // Once uploaded and deleted, nothing is left to count as pending.
        assertEquals(0, DsTripManager.tripManagerStatus.tripsToUpload)
        val gateway = Container.tdu.inject<com.melriro.mobile.android.common.EndpointResolver>()
        // The gateway address for API_KEY is resolved the same way the app does it, then the
        // server's stored state is read from it.
        val base = await<URL> { gateway.resolveGatewayURL(Container.tdu.inject(), API_KEY, it) }.value!!
        val stored = URL(base, "/_standin/state").readText()
        // The server must hold the uploaded name and associate it with EXTERNAL_ID as sub.
        assertTrue(stored.contains("\"$name\"") && stored.contains("\"sub\":\"$EXTERNAL_ID\""))
    }

    @Test
    fun manualTripWithARefreshedDeviceIdentifier() {
        val before = RefreshDeviceIdHelper().getCurrentIdentifier()
        // A refresh yields a new 32-character lowercase hex identifier, different from the
        // previous one.
        DsTripManager.refreshDeviceIdentifier()
        val id = RefreshDeviceIdHelper().getCurrentIdentifier()
        assertTrue(id.matches(Regex("[0-9a-f]{32}")))
        assertNotEquals(before, id)

        restartTripManager(app)
        statuses.clear()
        DsTripManager.startTrip(app, 0, "DRIVER")
        drive(app)
        until { STARTED in states }
        // Here the written file stays in the trips directory, so its name can be checked against
        // the refreshed identifier.
        DsTripManager.stopTrip(app, 0, null)
        until(10_000) { trips().isNotEmpty() }
        assertEquals(listOf(STARTED, STOPPED), states)
        assertTrue(trips().single().name.startsWith("${id}_"))
        // After stopping, the drive manager is back in its rest state.
        assertEquals(DriveManager.State.rest, DsTripManager.gta!!.driveManager!!.state)
    }

    @Test
    fun wifiOnlyUploadWaitsForWifi() = signedIn {
        // A trip file is written directly, named in the same pattern as detected trips.
        val file = File(Container.tdu.inject<Directories>().trips, "x_1_3.cryptrip")
        file.writeText("-----BEGIN CRYPTO MESSAGE-----\nx\n-----END CRYPTO MESSAGE-----")
        DsTripManager.isUploadWiFiOnly = true
        DsTripManager.enableTripManager(app)
        // The sleep, then until with an always-true condition, lets queued main-looper work run
        // before asserting that nothing was uploaded.
        Thread.sleep(300)
        until { true }
        assertTrue(file.exists())
        assertTrue(uploadsPosted().isEmpty())
        // A file left on disk shows up as one trip still to upload.
        assertEquals(1, DsTripManager.tripManagerStatus.tripsToUpload)

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // The active network now reports Wi-Fi, and enabling again starts the upload that was held
        // back.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        DsTripManager.enableTripManager(app)
        until(10_000) { !file.exists() }
        assertEquals(1, uploadsPosted().size)
    }

    @Test
    fun disableDeletesTripsCancelsHeartbeatAndReportsDisabled() = signedIn {
        DsTripManager.enableTripManager(app)
        assertEquals(WorkInfo.State.ENQUEUED, heartbeatState())
        // Files with both extensions are written, and deleteTripFiles must remove both.
        File(Container.tdu.inject<Directories>().trips, "y_1_3.cryptrip").writeText("y")
        File(Container.tdu.inject<Directories>().trips, "y_2_3.encrypted").writeText("y")
        DsTripManager.disableTripManager(app, deleteTripFiles = true)
        assertFalse(DsTripManager.tripManagerStatus.isEnabled)
        assertTrue(trips().isEmpty())
        assertEquals(WorkInfo.State.CANCELLED, heartbeatState())
        // The last status reported is DISABLED, and the current state says the same.
        assertEquals(DISABLED, statuses.last().tripState)
        assertEquals(DISABLED, DsTripManager.currentTripState)
    }

    @Test
    fun recordingPhoneIsActivatedReadAndDeactivated() {
        val identity = Identity(API_KEY, EXTERNAL_ID)
        // Activation, the status read and deactivation all go to the server. Deactivation finishes
        // asynchronously, so isDeviceActive is polled.
        val activated = await<Device?> { DsRecordingPhone.activateDevice(identity, DeviceService.ActivationMode.ACTIVATE, it) }
        assertTrue(activated.throwable.toString(), activated.value!!.dataCollectionIsActive)
        assertTrue(await<Device?> { DsRecordingPhone.getDeviceStatus(identity, it) }.value!!.dataCollectionIsActive)
        assertTrue(DsRecordingPhone.isDeviceActive())
        DsRecordingPhone.disableDevice(identity)
        until(10_000) { !DsRecordingPhone.isDeviceActive() }
        assertFalse(await<Device?> { DsRecordingPhone.getDeviceStatus(identity, it) }.value!!.dataCollectionIsActive)
    }
}
