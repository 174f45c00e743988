/*
 * Runs TripManager end to end under Robolectric, driving it through TripFeed's helpers. setUp
 * enables the manager with callbacks that collect trip starts, ends, delivered trip bytes and
 * statuses into lists. Each test then sends geofence exits, activities or manual start and stop
 * calls, and checks the DriveManager state and what was delivered. Delivered bytes are decrypted
 * with TripFeed.decrypt and read as CSV lines, each starting with a record type and a timestamp.
 * tearDown disables the manager and turns off the shared debug flag, so no receiver callback or
 * debug setting carries into the next test.
 */
package com.melriro.mobile.android.tripdetection

import com.google.android.gms.location.DetectedActivity
import com.melriro.mobile.android.common.Callback
import com.melriro.mobile.android.tripdetection.DriveManager.State
import com.melriro.mobile.android.tripdetection.TripFeed.app
import com.melriro.mobile.android.tripdetection.TripFeed.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TripManagerTest {
    private val config = TripFeed.config()
    private val tm = TripManager(app, config)
    /**
     * These are copy-on-write lists because the callbacks may add to them from other threads while
     * the test reads them between idles.
     */
    private val starts = CopyOnWriteArrayList<Date>()
    private val ends = CopyOnWriteArrayList<Date>()
    private val data = CopyOnWriteArrayList<ByteArray>()
    private val statuses = CopyOnWriteArrayList<Status>()
    /**
     * The state is read again on every access, and the !! makes a test fail at once if enable left
     * no driveManager.
     */
    private val state get() = tm.driveManager!!.state

    @Before
    fun setUp() {
        TripFeed.setUp()
        tm.tripStatusCallback = Callback { statuses.add(it) }
        tm.enable(app, Callback { starts.add(it) }, Callback { ends.add(it) }, Callback { data.add(it) })
        // Idling runs whatever enable posted, so each test starts from a settled rest state.
        TripFeed.idle()
    }

    @After
    fun tearDown() {
        tm.disable(app)
        Configuration.Feature.DEBUG_MODE.isEnabled = false
        TripFeed.tearDown()
    }

    /** The one delivered trip's CSV, after making sure no second one follows. */
    private fun deliveredCsv(): String {
        assertTrue(until { data.isNotEmpty() })
        // The pause and second idle give a late duplicate delivery time to land, so the size check
        // below catches it instead of passing too early.
        Thread.sleep(300)
        TripFeed.idle()
        assertEquals(1, data.size)
        // decrypt returns a pair, and only its second part, the plain CSV text, is used.
        return TripFeed.decrypt(data[0]).second
    }

    /**
     * The trailing comma in a prefix such as "13," keeps "131," lines from also counting as "13,".
     */
    private fun count(csv: String, prefix: String) = csv.lines().count { it.startsWith(prefix) }

    @Test
    fun geofenceExitValidatesRecordsAndDeliversEncryptedTrip() {
        // Debug mode has to be on before the trip for the plain log copy checked below to exist.
        Configuration.Feature.DEBUG_MODE.isEnabled = true
        assertEquals(State.rest, state)
        assertNotNull(GeofenceBroadcastReceiver.geofenceCallback)
        assertNotNull(ActivityBroadcastReceiver.activityListener)
        // With no Play services on the host, the activity update request fails during enable and
        // surfaces as a status. The test polls because that status can arrive after setUp's idle.
        assertTrue(until { statuses.any { it.code == Status.GOOGLE_PLAY_SERVICES_ERROR && it.message!!.startsWith("Could update Activity") } })

        // beforeStop runs mid-trip, proving the start was reported exactly once and no end yet
        // while driving.
        TripFeed.driveTrip(beforeStop = {
            assertEquals(State.drive, state)
            assertEquals(1, starts.size)
            assertTrue(ends.isEmpty())
        })
        assertEquals(State.rest, state)
        assertEquals(1, ends.size)
        assertTrue(ends[0] >= starts[0])
        val csv = deliveredCsv()
        assertEquals(1, starts.size)
        assertEquals(1, ends.size)

        // There are eleven lines of each of these two types; disableDuringDrive expects the same
        // count of 131 lines.
        assertEquals(11, count(csv, "131,"))
        assertEquals(11, count(csv, "13,"))
        // The first line is type 240 with the start timestamp and the trip id prefix, and the last
        // is type 241 with the end timestamp.
        assertTrue(csv.lines().first().startsWith("240,${starts[0].time},uuid_"))
        assertTrue(csv.lines().last().startsWith("241,${ends[0].time},150."))
        // Each pattern must match exactly one line, so a duplicated or missing transition fails,
        // with the pattern itself as the message.
        for (line in listOf("10856,.*,GeofenceMonitor:1", "10855,.*,check:drive", "10855,.*,drive:rest",
                "10852,.*", "810,${starts[0].time},UNKNOWN", "830,${starts[0].time},user,1"))
            assertEquals(line, 1, csv.lines().count { it.matches(Regex(line)) })
        assertTrue(csv.contains("ProviderList:StateChangedRecordProvider|TripTriggerRecordProvider|ActivityUpdateRecordProvider|SpeedProvider|"))
        assertFalse(csv.contains("rest:check"))
        // Column 1 of every line parses as a long timestamp, and equality with its sorted copy
        // proves the records are in time order.
        val times = csv.lines().map { it.split(",")[1].toLong() }
        assertEquals(times.sorted(), times)
        // Debug mode keeps a plain copy.
        assertEquals(csv, File(app.filesDir, "sdk/logs").listFiles()!!.single { it.name.endsWith("_3.csv") }.readText())

        // The geofence at the first fix fails without Play services; the parking fence goes where the trip ended.
        assertTrue(statuses.any { it.code == Status.GOOGLE_PLAY_SERVICES_ERROR && it.message!!.startsWith("Could not set geofences") })
        // The saved parking latitude must match TripFeed.fix(10) within 1e-9, and LocationUtility
        // must log that same value.
        val parking = LocationUtility.loadParkingLocation(app)!!
        assertEquals(TripFeed.fix(10).latitude, parking.latitude, 1e-9)
        assertTrue(ShadowLog.getLogsForTag("LocationUtility").any { it.msg.contains("lat=${parking.latitude}") })
    }

    @Test
    fun manualTripIsRecordedWithItsModeAndDelivered() {
        // A manual start only enters check; TripFeed.validate is what moves it on to drive.
        tm.startTrip(app, 0, "driver")
        assertEquals(State.check, state)
        TripFeed.validate()
        assertEquals(State.drive, state)
        tm.startTrip(app, 0, "BUS") // ignored while driving
        tm.stopTrip(app, 0, null)
        assertEquals(State.rest, state)
        assertEquals(1, starts.size)
        assertEquals(1, ends.size)
        val csv = deliveredCsv()
        // The mode given as "driver" is written upper-cased at a line end, and the manual start is
        // also logged as check:drive.
        assertTrue(csv.contains(",DRIVER\n"))
        assertTrue(csv.contains(",check:drive\n"))
    }

    @Test
    fun failedCheckAndShortTripDeliverNothing() {
        // A geofence exit enters check, and a walking activity then sends it back to rest with no
        // trip start reported.
        GeofenceBroadcastReceiver().onReceive(app, TripFeed.geofenceExit())
        assertEquals(State.check, state)
        TripFeed.sendActivity(DetectedActivity.WALKING)
        assertEquals(State.rest, state)

        // With a 1000 minimum, the driven trip still reports one start and one end but delivers no
        // data.
        config.minimumDistanceBeforeAdvertisingTrips = 1000f
        TripFeed.driveTrip()
        assertEquals(State.rest, state)
        assertEquals(1, starts.size)
        assertEquals(1, ends.size)
        // The wait and idle let any late delivery show up before the test asserts that none came.
        Thread.sleep(500)
        TripFeed.idle()
        assertTrue(data.isEmpty())
    }

    @Test
    fun disableDuringDriveDeliversTripAndClearsHandlers() {
        GeofenceBroadcastReceiver().onReceive(app, TripFeed.geofenceExit())
        TripFeed.validate()
        assertEquals(State.drive, state)
        // Disabling mid-drive reports the end, leaves state inactive, clears both receivers'
        // static handlers and still delivers the trip.
        tm.disable(app)
        assertFalse(tm.isEnabled)
        assertEquals(State.inactive, state)
        assertNull(GeofenceBroadcastReceiver.geofenceCallback)
        assertNull(ActivityBroadcastReceiver.activityListener)
        assertEquals(1, ends.size)
        assertEquals(11, count(deliveredCsv(), "131,"))
    }
}
