/*
 * Tests the Play services location layer under Robolectric, with no Play services on the host. The
 * fused stream of GmsLocationProvider is fed by broadcasting the provider's update action with a
 * LocationResult extra. The geofence request from LocationProviderManager is fed intents carrying
 * the extras Play services would set. Other tests cover SavedLocation's JSON round trip and the
 * counting mock request wrapped around a real GmsGeofenceRequest. setUp installs the mock
 * permission provider and resetDeviceState puts the real one back, so grants do not leak between
 * tests.
 */
package com.norsatia.android.location

import android.content.BroadcastReceiver
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationResult
import com.norsatia.android.location.mobile.GmsGeofenceProvider.GmsGeofenceRequest
import com.norsatia.android.location.mobile.GmsLocationProvider
import com.norsatia.android.provider.DsProviderPermission.Companion.GOOGLE_PLAY
import com.norsatia.android.provider.DsProviderPermission.Companion.LOCATION
import com.norsatia.android.provider.DsProviderPermission.Companion.LOCATION_BACKGROUND
import com.norsatia.android.provider.DsProviderPermission.Companion.LOCATION_ENABLED
import com.norsatia.android.provider.ProviderPermissionManager
import com.norsatia.android.provider.mobile.AbstractMockProviderRequest
import com.norsatia.android.provider.mobile.MockProviderPermissionProvider
import com.norsatia.android.assertEachReachesItsOwnReceiver
import com.norsatia.android.resetDeviceState
import com.norsatia.android.until
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LocationProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val action = "test.GEOFENCE"
    /**
     * These four are exactly what verifyHasPermissions demands below, since it reports the missing
     * ones by name.
     */
    private val geofencePermissions = listOf(GOOGLE_PLAY, LOCATION, LOCATION_BACKGROUND, LOCATION_ENABLED)

    private fun location(lat: Double, lng: Double) = Location("fused").apply { latitude = lat; longitude = lng }

    /** A geofence broadcast as Play services sends it. */
    private fun geofenceIntent(transition: Int, id: String?) = Intent(action).setPackage(app.packageName).apply {
        putExtra("com.google.android.location.intent.extra.transition", transition)
        putExtra("com.google.android.location.intent.extra.triggering_location", location(48.1, 11.5))
        if (id != null) {
            // Geofences travel as marshalled parcel bytes in a list, so parseResult can read the
            // request ids back. With a null id no list is added, which yields an invalid-intent
            // event unless an error code is set.
            val fence = Geofence.Builder().setRequestId(id).setCircularRegion(48.1, 11.5, 100f)
                .setTransitionTypes(transition).setExpirationDuration(Geofence.NEVER_EXPIRE).build()
            val parcel = Parcel.obtain()
            (fence as Parcelable).writeToParcel(parcel, 0)
            putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
            // marshall returns its own byte array, so the parcel can be recycled right after.
            parcel.recycle()
        }
    }

    @Before
    fun setUp() {
        ProviderPermissionManager.permissionProvider = MockProviderPermissionProvider
    }

    @After
    fun tearDown() = resetDeviceState()

    @Test
    fun fusedLocationStreamEmitsFixesAndKeepsTheLast() {
        LocationProviderManager.locationProvider = GmsLocationProvider()
        val provider = LocationProviderManager.locationProvider
        val flow = provider.subscribeToLocationUpdates(app)!!
        // Subscribing with the 1 Hz request returns the same flow as the default call, while the
        // 10 Hz request gets a separate flow.
        assertSame(flow, provider.subscribeToLocationUpdates(app, GmsLocationProvider.LOCATION_REQUEST_1HZ))
        assertNotSame(flow, provider.subscribeToLocationUpdates(app, GmsLocationProvider.LOCATION_REQUEST_10HZ))
        val got = CopyOnWriteArrayList<Location>()
        val job = CoroutineScope(Dispatchers.IO).launch { flow.collect { got += it } }
        val intent = Intent("com.norsatia.android.location.mobile.locationupdatespendingintent.action.PROCESS_UPDATES")
            .setPackage(app.packageName)
        // The update receiver is only registered once a collector starts, hence the wait before
        // sending.
        until { shadowOf(app).hasReceiverForIntent(intent) }

        for ((i, lat) in listOf(48.1, 48.2, 48.3).withIndex()) {
            // An intent without a result (availability only) is skipped and the next result still arrives.
            if (i == 2) app.sendBroadcast(Intent(intent))
            app.sendBroadcast(Intent(intent).putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(listOf(location(lat, 11.5)))))
            // Each location is awaited before the next is sent, so order is checked one step at a
            // time.
            until { got.size == i + 1 }
        }
        assertEquals(listOf(48.1, 48.2, 48.3), got.map { it.latitude })
        // lastKnownLocation is the very object emitted last, not a copy.
        assertSame(got.last(), provider.lastKnownLocation)
        job.cancel()
        // Cancelling the only collector must unregister the receiver.
        until { !shadowOf(app).hasReceiverForIntent(intent) }
    }

    @Test
    fun locationRequestsKeepTheirOwnPendingIntentsAndNoActivity() {
        val provider = GmsLocationProvider()
        val requests = listOf(GmsLocationProvider.LOCATION_REQUEST_1HZ, GmsLocationProvider.LOCATION_REQUEST_10HZ)
        // The first subscriber stands in for an activity; the shared flow must register on the application.
        var onActivity = 0
        val activity = object : ContextWrapper(app) {
            // Counts registrations made through the wrapper, which must stay at zero.
            override fun registerReceiver(r: BroadcastReceiver?, f: IntentFilter?, flags: Int): Intent? =
                super.registerReceiver(r, f, flags).also { onActivity++ }
        }
        val scope = CoroutineScope(Dispatchers.IO)
        val jobs = requests.mapIndexed { i, r ->
            scope.launch { provider.subscribeToLocationUpdates(if (i == 0) activity else app, r).collect { } } }
        val receivers = { shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(
            "com.norsatia.android.location.mobile.locationupdatespendingintent.action.PROCESS_UPDATES") } }
        // Two receivers, one per request, must be registered on the application.
        until { receivers().size == 2 }
        assertEquals(0, onActivity)
        // Each request has its own PendingIntent, and the helper then checks each one reaches only
        // its own receiver.
        val sent = requests.map { provider.getPendingIntent(app, it) }
        assertNotSame(sent[0], sent[1])
        assertEachReachesItsOwnReceiver(receivers, sent, jobs)
    }

    @Test
    fun geofenceRequestParsesEventsAndCancels() {
        MockProviderPermissionProvider.grantPermissions(app, geofencePermissions)
        val got = CopyOnWriteArrayList<DsGeofence>()
        val failures = CopyOnWriteArrayList<Exception>()
        val request = LocationProviderManager.geofenceProvider.createRequest()
            .addGeofence("geo_id_0", 48.1, 11.5, 100f, isEnter = false)
            .setUpdateListener(action, DsGeofenceListener { got += it })
            .setOnFailureListener { failures += it }
            .requestUpdates(app, "Geofence")
        // Play services writes the event into the PendingIntent, so it must be mutable.
        assertFalse(shadowOf(request.getPendingIntent(app)).isImmutable)
        until(10_000) { failures.size == 1 } // no Play services on the host

        app.sendBroadcast(geofenceIntent(Geofence.GEOFENCE_TRANSITION_EXIT, "geo_id_0"))
        // An error code alone yields an error event with that code; the next intent, with neither
        // code nor list, yields an invalid-intent event.
        app.sendBroadcast(geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER, null).putExtra("gms_error_code", 1000))
        app.sendBroadcast(geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER, null))
        until { got.size == 3 }
        assertEquals(listOf("Geofence event type=EXIT ids=geo_id_0", "Geofence error: 1000", "Invalid geofence Intent"),
            got.map { it.toString() })
        // hasError is set only for the two bad intents, not for the valid exit.
        assertEquals(listOf(false, true, true), got.map { it.hasError })
        assertFalse(got[0].isEnter)
        assertEquals(48.1, got[0].location!!.latitude, 0.0)
        // parseResult also works directly on an intent, with no request involved.
        assertEquals("Geofence event type=ENTER ids=geo_id_0",
            LocationProviderManager.geofenceProvider.parseResult(geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER, "geo_id_0")).toString())

        request.cancelUpdates(app, "Geofence")
        // Cancelling unregisters the receiver, and the removal call on the host fails again,
        // giving the second failure.
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(action).setPackage(app.packageName)))
        until(10_000) { failures.size == 2 }
    }

    @Test
    fun savedLocationRoundTripsThroughJson() {
        val full = location(48.137, 11.575).apply { altitude = 520.0; speed = 13.5f; bearing = 90f; accuracy = 4f; time = 1234L }
        val back = SavedLocation.fromJson(SavedLocation.fromLocation(full).json)
        // Every field survives the JSON round trip, down to provider, time and accuracy.
        assertEquals(SavedLocation("fused", 1234L, 48.137, 11.575, 520.0, 13.5f, 90f, 4f), back)
        val rebuilt = back.location
        assertEquals("fused", rebuilt.provider)
        assertEquals(13.5f, rebuilt.speed, 0f)

        // Only accuracy is set here: altitude is null in the saved form, and the rebuilt Location
        // reports no altitude, speed or bearing.
        val sparse = SavedLocation.fromJson(SavedLocation.fromLocation(location(1.5, 2.5).apply { accuracy = 7f }).json)
        assertNull(sparse.altitude)
        val loc = sparse.location
        assertEquals(2.5, loc.longitude, 0.0)
        assertTrue(loc.hasAccuracy())
        assertFalse(loc.hasAltitude() || loc.hasSpeed() || loc.hasBearing())
    }

    class MockGeofenceRequest(real: GmsGeofenceRequest) : AbstractMockProviderRequest<DsGeofence, MockGeofenceRequest>(real)

    @Test
    fun mockRequestCountsCallsAndDeliversThroughTheRealRequest() {
        val got = CopyOnWriteArrayList<String>()
        val mock = MockGeofenceRequest(GmsGeofenceRequest())
            .setUpdateListener(action, DsGeofenceListener { got += it.toString() })
        /**
         * requestUpdates returns the mock, so calls chain, and each call is counted.
         */
        mock.requestUpdates(app, "m").requestUpdates(app, "m")
        mock.assertStartCalled(2)
        assertEquals("Expected cancelUpdates to be invoked <1> times, but was <0> times",
            assertThrows(AssertionError::class.java) { mock.assertCancelCalled(1) }.message)
        mock.cancelUpdates(app, "m")
        mock.assertCancelCalled(1)
        assertEquals("Did not expect requestUpdates to be invoked, but was <2> times",
            assertThrows(AssertionError::class.java) { mock.assertStartCalled(0) }.message)
        /**
         * reset clears both call counts.
         */
        mock.reset()
        mock.assertStartCalled(0)
        mock.assertCancelCalled(0)

        /**
         * Nothing is granted yet, since setUp only installs the mock provider.
         */
        mock.verifyMissingPermissions(app)
        MockProviderPermissionProvider.grantPermissions(app, listOf(GOOGLE_PLAY, LOCATION))
        /**
         * Missing permissions are listed in lowercase, comma separated.
         */
        assertEquals("Missing permission(s): location_background,location_enabled",
            assertThrows(AssertionError::class.java) { mock.verifyHasPermissions(app) }.message)
        MockProviderPermissionProvider.grantPermissions(app, geofencePermissions)
        mock.verifyHasPermissions(app)
        assertEquals("Unexpected permission(s) granted: ",
            assertThrows(AssertionError::class.java) { mock.verifyMissingPermissions(app) }.message)

        /**
         * sendBroadcast goes through the real request's intent parsing, while sendUpdate hands the
         * given event straight to the listener.
         */
        mock.sendBroadcast(geofenceIntent(Geofence.GEOFENCE_TRANSITION_EXIT, "geo_id_1"))
        mock.sendUpdate(DsGeofence(hasError = false))
        assertEquals("Geofence event type=EXIT ids=geo_id_1", got[0])
        assertEquals(2, got.size)
        // The mock never starts anything itself.
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(action).setPackage(app.packageName)))
    }
}
