/*
 * These tests cover the activity-recognition layer under Robolectric. They check permissions
 * through ProviderPermissionManager, follow request builders as they register and remove runtime
 * broadcast receivers, parse recognition and transition intents, and read the shared flow from
 * GmsActivityUpdateProvider. The tests send broadcasts to the Robolectric application and poll
 * with until until receivers or results appear. Several tests replace process-wide settings, such
 * as ProviderPermissionManager.permissionProvider or the TimeKeeper clock, so tearDown calls
 * resetDeviceState after every test to keep one test's setup out of the next.
 */
package com.norsatia.android.provider

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.norsatia.android.FakeClock
import com.norsatia.android.location.mobile.GmsGeofenceProvider
import com.norsatia.android.provider.DsProviderPermission.Companion.ACTIVITY
import com.norsatia.android.provider.DsProviderPermission.Companion.GOOGLE_PLAY
import com.norsatia.android.provider.DsProviderPermission.Companion.LOCATION
import com.norsatia.android.provider.DsProviderPermission.Companion.LOCATION_BACKGROUND
import com.norsatia.android.provider.DsProviderPermission.Companion.LOCATION_ENABLED
import com.norsatia.android.provider.DsProviderPermission.Companion.PHONE_STATE
import com.norsatia.android.provider.activity.ActivityProviderManager
import com.norsatia.android.provider.activity.DsActivityType
import com.norsatia.android.provider.activity.mobile.GmsActivityProvider
import com.norsatia.android.provider.activity.mobile.GmsActivityUpdateProvider
import com.norsatia.android.provider.mobile.MockProviderPermissionProvider
import com.norsatia.android.assertEachReachesItsOwnReceiver
import com.norsatia.android.resetDeviceState
import com.norsatia.android.timekeeper.TimeKeeper
import com.norsatia.android.until
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ActivityProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One action string serves as the update-listener action and as the action of the probe
     * intents that ask the shadow whether a receiver is registered.
     */
    private val action = "test.ACTIVITY"
    /**
     * Recognition results are put under this extra key so the parsers find them. An intent without
     * it counts as carrying no result, as the empty-intent and dropped-broadcast checks below
     * show.
     */
    private val recognitionExtra = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT"

    /**
     * Builds a result with time 1_000 ms and elapsed realtime 500 ms. activityIntentsParse expects
     * the 1_000 back as the parsed timestamp.
     */
    private fun recognition(vararg a: DetectedActivity) = ActivityRecognitionResult(a.toList(), 1_000L, 500L)

    /**
     * Each test changes singletons such as the permission provider or the TimeKeeper clock, so
     * they are reset here.
     */
    @After
    fun tearDown() = resetDeviceState()

    @Test
    fun permissionCheckListsMissingInInputOrder() {
        // The missing lists expected below keep this order, with the satisfied entries removed.
        val all = listOf(PHONE_STATE, GOOGLE_PLAY, LOCATION, ACTIVITY, LOCATION_ENABLED, LOCATION_BACKGROUND)
        // With only fine location granted and GPS off, LOCATION is the only entry satisfied.
        // LOCATION_ENABLED follows the GPS provider's state rather than a grant.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(listOf(PHONE_STATE, GOOGLE_PLAY, ACTIVITY, LOCATION_ENABLED, LOCATION_BACKGROUND),
            ProviderPermissionManager.getMissingPermissions(app, all))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // After the remaining grants and with GPS on, only GOOGLE_PLAY is left.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // No Play services on the host: GOOGLE_PLAY stays missing.
        assertEquals(listOf(GOOGLE_PLAY), ProviderPermissionManager.getMissingPermissions(app, all))
        // hasRequiredPermissions is true once the list leaves out the one entry that can't be met.
        assertTrue(ProviderPermissionManager.hasRequiredPermissions(app, all - GOOGLE_PLAY))

        // The mock keeps its own grant set, so the Robolectric grants above stop counting. With
        // only LOCATION and PHONE_STATE granted there, the other four are formatted as lowercase
        // keys joined by commas, in input order.
        ProviderPermissionManager.permissionProvider = MockProviderPermissionProvider
        MockProviderPermissionProvider.grantPermissions(app, listOf(LOCATION, PHONE_STATE))
        assertEquals("google_play,activity,location_enabled,location_background",
            MockProviderPermissionProvider.formatMissingPermissions(app, all))
        assertFalse(ProviderPermissionManager.hasRequiredPermissions(app, all))
    }

    @Test
    fun activityRequestDeliversUpdatesOnlyWithPermissions() {
        ProviderPermissionManager.permissionProvider = MockProviderPermissionProvider
        val got = CopyOnWriteArrayList<String>()
        val failures = CopyOnWriteArrayList<Exception>()
        // The request uses a 3000 ms interval and IN_VEHICLE transitions. Its listener records
        // each result's toString, and the success and failure listeners record separately.
        val request = ActivityProviderManager.activityProvider.createRequest()
            .setUpdateInterval(3000)
            .addTransitions(DsActivityType.IN_VEHICLE, true, true)
            .setUpdateListener(action) { got += it.toString() }
            .setOnSuccessListener { got += "success" }
            .setOnFailureListener { failures += it }
        // The probe targets this package with the shared action, so hasReceiverForIntent tells
        // whether the request currently holds a runtime receiver.
        val probe = Intent(action).setPackage(app.packageName)

        // Without grants, exactly one failure arrives, with a message that lists the missing
        // permissions, and no receiver is registered.
        request.requestUpdates(app, "Activity")
        assertTrue(failures.single().message!!.startsWith("Missing permission(s): [DsProviderPermission(key=activity"))
        assertFalse(shadowOf(app).hasReceiverForIntent(probe))

        failures.clear()
        // Mock grants for ACTIVITY and GOOGLE_PLAY are enough to register the receiver, even
        // though the Play services calls then fail.
        MockProviderPermissionProvider.grantPermissions(app, listOf(ACTIVITY, GOOGLE_PLAY))
        request.requestUpdates(app, "Activity")
        assertTrue(shadowOf(app).hasReceiverForIntent(probe))
        // Both request kinds (updates, transitions) end in the failure listener without Play services.
        until(10_000) { failures.size == 2 }
        // The receiver parses the broadcast and calls the listener. The text is the most probable
        // activity followed by every detected activity in brackets.
        app.sendBroadcast(Intent(probe).putExtra(recognitionExtra, recognition(DetectedActivity(DetectedActivity.IN_VEHICLE, 90))))
        until { got.isNotEmpty() }
        assertEquals(listOf("IN_VEHICLE 90% [IN_VEHICLE 90%]"), got)

        // Cancelling with the same tag removes the runtime receiver.
        request.cancelUpdates(app, "Activity")
        assertFalse(shadowOf(app).hasReceiverForIntent(probe))
    }

    @Test
    fun activityIntentsParse() {
        val recognized = Intent(action).putExtra(recognitionExtra, recognition(
            DetectedActivity(DetectedActivity.IN_VEHICLE, 85), DetectedActivity(DetectedActivity.STILL, 10)))
        val activity = GmsActivityProvider.parseActivityResult(recognized, action)
        // Most probable first, then the full list in the order it was given: 85% IN_VEHICLE and
        // 10% STILL.
        assertEquals("IN_VEHICLE 85% [IN_VEHICLE 85%,STILL 10%]", activity.toString())
        // The timestamp is the result's own time, the 1_000 set in recognition().
        assertEquals(1_000L, activity.activity!!.timestamp)
        assertTrue(activity.isOk)

        // Transition times are nanos since boot; they come out as wall-clock millis, newest first.
        val clock = FakeClock(1_700_000_000_000L, 50_000L)
        TimeKeeper.setInstance(clock)
        val transitions = Intent(action)
        // The transition result is written the way Play services delivers it, as a serialized
        // SafeParcelable extra under its own key.
        SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(
            ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 45_000_000_000L),
            ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 47_000_000_000L))),
            transitions, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        // This goes through the manager's provider rather than the static parser, so the
        // transition path is reached by the extra alone.
        val moved = ActivityProviderManager.activityProvider.parseResult(transitions)
        // The later ENTER of IN_VEHICLE comes first as Start, and the earlier EXIT of STILL
        // follows as Stop.
        assertEquals("Start IN_VEHICLE [Start IN_VEHICLE,Stop STILL]", moved.toString())
        assertEquals(listOf(clock.now - 3000, clock.now - 5000), moved.activities.map { it.timestamp })

        // The right action with no result extra yields an error result rather than an exception.
        val empty = GmsActivityProvider.parseActivityResult(Intent(action), action)
        assertEquals("Invalid activity Intent", empty.errorMessage)
        assertTrue(empty.hasError && !empty.isOk)
        // A mismatched action gets its own message, which names the action received.
        assertEquals("Unrecognized action other", GmsActivityProvider.parseActivityResult(Intent("other"), action).errorMessage)
    }

    @Test
    fun activityUpdateStreamEmitsEachBroadcast() {
        // A new GmsActivityUpdateProvider is installed so no flow cached by another test is
        // returned.
        ActivityProviderManager.activityUpdateProvider = GmsActivityUpdateProvider()
        val provider = ActivityProviderManager.activityUpdateProvider
        // The call without an interval and the call with 3000 ms return the same flow instance.
        val flow = provider.subscribeToActivityRecognition(app)!!
        assertSame(flow, provider.subscribeToActivityRecognition(app, 3000))
        val got = CopyOnWriteArrayList<ActivityRecognitionResult>()
        // The receiver is registered only once collection starts, so the test waits for it before
        // sending.
        val job = CoroutineScope(Dispatchers.IO).launch { flow.collect { got += it } }
        val intent = Intent("com.norsatia.android.ACTION_ACTIVITY_UPDATE").setPackage(app.packageName)
        // The update provider listens on this fixed action, scoped here to the app's own package.
        until { shadowOf(app).hasReceiverForIntent(intent) }

        app.sendBroadcast(Intent(intent)) // no result: dropped
        app.sendBroadcast(Intent(intent).putExtra(recognitionExtra, recognition(DetectedActivity(DetectedActivity.WALKING, 70))))
        until { got.isNotEmpty() }
        assertEquals(DetectedActivity.WALKING, got.single().mostProbableActivity.type)
        // Cancelling the only collector unregisters the receiver. This happens asynchronously, so
        // the test polls.
        job.cancel()
        until { !shadowOf(app).hasReceiverForIntent(intent) }
    }

    @Test
    fun requestsKeepTheirBroadcastsInThisApp() {
        ProviderPermissionManager.permissionProvider = MockProviderPermissionProvider
        MockProviderPermissionProvider.grantPermissions(app, listOf(ACTIVITY, GOOGLE_PLAY))
        // No permission check runs when only the pending intent is built. The grants serve the
        // requestUpdates calls below.
        val request = ActivityProviderManager.activityProvider.createRequest().setUpdateInterval(3000)
            .setUpdateListener(action) { }
        // Runtime receivers: only this app's package gets the broadcasts, sent with no activity flag.
        for (pending in listOf(request.getPendingIntent(app),
                GmsGeofenceProvider.GmsGeofenceRequest().setUpdateListener(action) { }.getPendingIntent(app))) {
            // savedIntent is the intent wrapped inside the PendingIntent, and it is checked for
            // both the activity request and the geofence request.
            val sent = shadowOf(pending).savedIntent
            assertEquals(app.packageName, sent.`package`)
            // The flags must not include FLAG_ACTIVITY_NEW_TASK, since these intents go to
            // receivers, not activities.
            assertEquals(0, sent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A second request without a cancel replaces its runtime receiver.
        request.requestUpdates(app, "Activity").requestUpdates(app, "Activity")
        // After two requests without a cancel, exactly one receiver with this action remains.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(action) })
        request.cancelUpdates(app, "Activity")
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(action).setPackage(app.packageName)))
    }

    @Test
    fun activityUpdateIntervalsKeepTheirOwnPendingIntents() {
        val provider = GmsActivityUpdateProvider()
        // getPendingIntent is private, so it is reached by reflection. Long::class.java is the
        // primitive long, which matches the Kotlin Long parameter.
        val pendingIntent = GmsActivityUpdateProvider::class.java
            .getDeclaredMethod("getPendingIntent", Context::class.java, Long::class.java).apply { isAccessible = true }
        val scope = CoroutineScope(Dispatchers.IO)
        // Two collectors with intervals of 3000 ms and 5000 ms each register their own receiver,
        // so two are expected.
        val jobs = listOf(3000L, 5000L).map { i -> scope.launch { provider.subscribeToActivityRecognition(app, i).collect { } } }
        val receivers = { shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction("com.norsatia.android.ACTION_ACTIVITY_UPDATE") } }
        until { receivers().size == 2 }
        // The intervals must produce distinct pending intents, or one would stand in for the other
        // and both receivers would share broadcasts.
        val sent = listOf(3000L, 5000L).map { pendingIntent.invoke(provider, app, it) as PendingIntent }
        assertNotEquals(sent[0], sent[1])
        assertEachReachesItsOwnReceiver(receivers, sent, jobs)
    }
}
