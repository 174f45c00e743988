/*
 * Exercises the trip-detection chain under Robolectric: the DriveManager state machine and its
 * lifecycle callbacks, the MotionManager monitors that turn geofence, activity-transition, Wi-Fi
 * and Awareness broadcasts into wake-up events, the validation manager, and each detector's
 * thresholds. Every detector and monitor reports into one shared listener, which appends (event,
 * param) pairs to events, so the assertions compare that list. TripFeed installs the providers
 * before each test and resets process-wide state after it. Most input travels as real broadcasts
 * through TripFeed, while the detector tests call the handler methods directly.
 */
package com.melriro.mobile.android.tripdetection

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.SystemClock
import com.google.android.gms.awareness.fence.FenceState
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.melriro.mobile.android.common.Logger
import com.melriro.mobile.android.tripdetection.DriveManager.State
import com.melriro.mobile.android.tripdetection.DriveManagerEvent.driving
import com.melriro.mobile.android.tripdetection.DriveManagerEvent.notDriving
import com.melriro.mobile.android.tripdetection.DriveManagerEvent.wakeUp
import com.melriro.mobile.android.tripdetection.TripFeed.app
import com.melriro.mobile.android.tripdetection.TripFeed.until
import com.norsatia.android.log.DsLogManager
import com.norsatia.android.provider.Recordable
import com.norsatia.android.provider.activity.DsActivity
import com.norsatia.android.provider.activity.DsActivityType
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TripEngineTest {
    /**
     * A thread-safe list, because reports may arrive while the test thread polls it in until() or
     * sleeps.
     */
    private val events = CopyOnWriteArrayList<Pair<DriveManagerEvent?, Int>>()
    private val listener = object : EventListener {
        // The one-argument form records param 0, so an event reported without a parameter shows up
        // as (event, 0) in the assertions.
        override fun onEventDetected(event: DriveManagerEvent?) = onEventDetected(event, 0)
        override fun onEventDetected(event: DriveManagerEvent?, param: Int) { events.add(event to param) }
        override fun onDetectorUpdated() {}
    }

    @Before
    fun setUp() = TripFeed.setUp()

    @After
    fun tearDown() = TripFeed.tearDown()

    /**
     * Builds the intent that ActivityBroadcastReceiver handles. It holds one
     * ActivityTransitionEvent stamped with the current elapsed-realtime nanoseconds, serialized as
     * an ActivityTransitionResult into the extra that result is read from.
     */
    private fun transition(type: Int, kind: Int) = Intent(ActivityBroadcastReceiver.ACTIVITY_BROADCAST_ACTION).also {
        SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(ActivityTransitionEvent(type, kind, SystemClock.elapsedRealtimeNanos()))),
            it, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
    }

    /**
     * Wraps one recognition result. The time defaults to now; passing an older time ages the
     * result, as the stop-activity test does.
     */
    private fun activity(type: DsActivityType, confidence: Int, time: Long = System.currentTimeMillis()) =
        DsActivity().apply { activity = DsActivity.ActivityEvent(type, time, confidence) }

    /**
     * Builds a manager with a single PhoneOnlyTripValidator. The validator needs the manager as
     * its first argument, so the list is passed empty to the constructor and filled in afterwards.
     * When validatorTimer is given it replaces cTimer, so a test scheduler drives the timeout.
     */
    private fun validationManager(validatorTimer: CoroutineTimer? = null): TripValidationManager {
        val validators = mutableListOf<TripValidator>()
        return TripValidationManager(app, listener, validators).also {
            validators.add(PhoneOnlyTripValidator(it, DistancePassedDetector(), StartActivityDetector(null),
                SpeedDetector(SpeedDetector.SPEED_MODE_NOT_DRIVING, PhoneOnlyTripValidator.SPEED_MODE_TTL)).apply { validatorTimer?.let { t -> cTimer = t } })
        }
    }

    @Test
    fun driveManagerMovesRestCheckDriveRestAndReportsInOrder() {
        val calls = mutableListOf<String>()
        val tvm = object : TripValidationManagerInterface {
            override fun start() { calls.add("validate") }
            override fun reset() {}
            override fun stop() {}
        }
        val dm = DriveManager(app, MotionManager(app, mutableListOf()), null, TripFeed.config(), tvm)
        dm.setInternalTripLifeCycleCallbacks(object : InternalTripLifeCycleCallbacks {
            override fun recordingStarted() { calls.add("recording") }
            override fun tripStarted() { calls.add("started") }
            override fun tripStopped(isTripEnd: Boolean) { calls.add("stopped:$isTripEnd") }
        })
        val records = mutableListOf<String>()
        dm.getStateChangedRecordProvider().setProviderListener(object : ProviderListener {
            override fun dataUpdated(record: Recordable) { records.add("${record.recordType}:${record.payload}") }
        })
        // Each pair is the event fed (null means dm.start()) and the state expected right after
        // it. A wakeUp before start leaves the manager inactive. In rest, driving and notDriving
        // are ignored and wakeUp moves to check. In check, activation changes nothing and driving
        // enters drive. In drive, notDriving returns to rest.
        val steps = listOf(wakeUp to State.inactive, null to State.rest, driving to State.rest, notDriving to State.rest,
            wakeUp to State.check, DriveManagerEvent.activation to State.check, wakeUp to State.check,
            driving to State.drive, wakeUp to State.drive, driving to State.drive, notDriving to State.rest)
        for ((event, expected) in steps) {
            if (event == null) dm.start() else dm.onEventDetected(event, 1)
            assertEquals("after $event", expected, dm.state)
        }
        // The callbacks follow the transitions: validation starts on entering check, recording
        // comes before started on entering drive, and leaving drive gives stopped:true and then
        // stopped:false.
        assertEquals(listOf("stopped:false", "validate", "recording", "started", "stopped:true", "stopped:false"), calls)
        // Only real state changes are recorded, each as from:to under record type 10855. Events
        // that keep the state add nothing.
        assertEquals(listOf("10855:rest:check", "10855:check:drive", "10855:drive:rest"), records)

        // stop() ends a drive like a trip end; a deactivation while inactive changes nothing.
        dm.onEventDetected(wakeUp, 1)
        // Without a param, driving still takes check to drive, which adds two more state records
        // after the wakeUp.
        dm.onEventDetected(driving)
        calls.clear()
        dm.stop()
        dm.onEventDetected(DriveManagerEvent.deactivation)
        assertEquals(State.inactive, dm.state)
        assertEquals(listOf("stopped:true", "stopped:false"), calls)
        // Going from drive to inactive through stop() adds no state record; only the rest-to-check
        // and check-to-drive moves appear.
        assertEquals(listOf("10855:rest:check", "10855:check:drive"), records.drop(3))
        // From inactive, activation goes straight to check, unlike wakeUp, which inactive ignores.
        dm.onEventDetected(DriveManagerEvent.activation)
        assertEquals(State.check, dm.state)
        dm.stop()
    }

    @Test
    fun geofenceExitAndVehicleTransitionWakeUpUntilMonitorsStop() {
        val mm = MotionManager(app, mutableListOf(GeofenceMonitor(50f, null), ActivityMonitor(null)), listener)
        mm.start(app, 0)
        GeofenceBroadcastReceiver().onReceive(app, TripFeed.geofenceExit())
        ActivityBroadcastReceiver().onReceive(app, transition(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER))
        ActivityBroadcastReceiver().onReceive(app, transition(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT))
        ActivityBroadcastReceiver().onReceive(app, transition(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER))
        // The geofence exit reports wakeUp with 1 and the vehicle ENTER reports wakeUp with 3. The
        // walking ENTER and the vehicle EXIT report nothing.
        assertEquals(listOf(wakeUp to 1, wakeUp to 3), events)

        // Once stopped, a broadcast is a missed trip start: logged, or thrown in diagnostic mode.
        mm.stop(app, 0)
        // Outside diagnostic mode the late broadcast is only logged, so this call returns
        // normally.
        GeofenceBroadcastReceiver().onReceive(app, TripFeed.geofenceExit())
        DsLogManager.isDiagnosticMode = true
        try {
            assertThrows(TripStartMissedException::class.java) { GeofenceBroadcastReceiver().onReceive(app, TripFeed.geofenceExit()) }
            assertThrows(TripStartMissedException::class.java) {
                ActivityBroadcastReceiver().onReceive(app, transition(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER))
            }
        } finally {
            DsLogManager.isDiagnosticMode = false
        }
        // None of the three broadcasts sent after stop added an event.
        assertEquals(2, events.size)
    }

    @Test
    fun wifiLossWakesUpAfterTheDelayUnlessReconnected() {
        // Cuts the advertising delay to 100, so the test only waits briefly for the held-back
        // wake-up.
        val monitor = ConnectivityMonitor().apply { DELAY_BEFORE_ADVERTISING = 100 }
        val mm = MotionManager(app, mutableListOf<Monitor>(monitor), listener)
        mm.start(app, 0)
        // Sends a Wi-Fi state change as a real broadcast whose NetworkInfo has a detailed state
        // matching the coarse one, then idles the main looper so the receiver runs.
        fun wifi(state: NetworkInfo.State) = app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name), ConnectivityManager.TYPE_WIFI, 0, true, state))).also { TripFeed.idle() }
        wifi(NetworkInfo.State.DISCONNECTED)
        // Right after the disconnect nothing is reported yet; the event comes only once the delay
        // has passed, as wakeUp with 2.
        assertTrue(events.isEmpty())
        assertTrue(until(2000) { events.isNotEmpty() })
        assertEquals(listOf(wakeUp to 2), events)

        wifi(NetworkInfo.State.CONNECTED)
        wifi(NetworkInfo.State.DISCONNECTED)
        wifi(NetworkInfo.State.CONNECTED)
        // Reconnecting within the delay cancels the pending disconnect, so even after 400 ms, well
        // past the delay, no second event appears.
        Thread.sleep(400)
        assertEquals(1, events.size)

        // A disconnect still pending at stop is dropped; after a restart the next one counts again.
        wifi(NetworkInfo.State.DISCONNECTED)
        mm.stop(app, 0)
        mm.start(app, 0)
        Thread.sleep(400)
        assertEquals(1, events.size)
        // After the restart a fresh disconnect is reported again, which makes two events.
        wifi(NetworkInfo.State.DISCONNECTED)
        assertTrue(until(2000) { events.size == 2 })
        mm.stop(app, 0)
    }

    @Test
    fun awarenessStartSetsUpTheFenceWhoseBroadcastWakesUp() {
        val logged = CopyOnWriteArrayList<String>()
        // Only error-level messages are captured, since they are the only ones the assertion looks
        // at.
        val monitor = AwarenessMonitor(app).apply {
            log = object : Logger {
                override fun verbose(message: String, file: String, function: String, line: Int) {}
                override fun debug(message: String, file: String, function: String, line: Int) {}
                override fun info(message: String, file: String, function: String, line: Int) {}
                override fun warning(message: String, file: String, function: String, line: Int) {}
                override fun error(message: String, file: String, function: String, line: Int) { logged.add(message) }
            }
        }
        val mm = MotionManager(app, mutableListOf<Monitor>(monitor), listener)
        mm.start(app, 0)
        TripFeed.idle()
        // The Awareness stand-in refuses every update, so the attempt shows as a failed registration.
        assertTrue(logged.toString(), logged.any { it.startsWith("Fence could not be registered") })

        // The fence's PendingIntent names this package; a TRUE state sent through it wakes up.
        val fence = PendingIntent.getBroadcast(app, 0, Intent(monitor.intentFilterActions[0]).setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        // FLAG_NO_CREATE returns the PendingIntent only if start() already created one, so a null
        // here means no fence intent was set up, and the !! fails the test.
        fence!!.send(app, 0, Intent().putExtra("com.google.android.gms.awareness.fence.FENCE_KEY", "fence_key")
            .putExtra("com.google.android.gms.awareness.fence.CURRENT_STATE", FenceState.TRUE))
        TripFeed.idle()
        // The TRUE fence state arrives through the monitor as wakeUp with 2.
        assertEquals(listOf(wakeUp to 2), events)
        mm.stop(app, 0)
    }

    @Test
    fun motionManagerWithoutMonitorsStopsAndDisablesItsReceiver() {
        // A null monitor list is accepted; start and stop still run, and stop leaves
        // MotionReceiver disabled in the package manager.
        val mm = MotionManager(app, null, listener)
        mm.start(app, 0)
        mm.stop(app, 0)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, MotionReceiver::class.java)))
    }

    @Test
    fun vehicleResultsSpeedAndDistanceValidateTheTrip() {
        // One IN_VEHICLE result is not enough even after eleven fast locations; the second one
        // lets the validator report driving with 0.
        val tvm = validationManager()
        tvm.start()
        TripFeed.sendFixes()
        TripFeed.sendActivity(DetectedActivity.IN_VEHICLE)
        assertTrue(events.isEmpty())
        TripFeed.sendActivity(DetectedActivity.IN_VEHICLE)
        assertEquals(listOf(driving to 0), events)
    }

    @Test
    fun walkingDuringCheckDiscardsTheTrip() {
        validationManager().start()
        TripFeed.sendActivity(DetectedActivity.WALKING)
        // A walking result during the check ends validation at once with notDriving.
        assertEquals(listOf(notDriving to 0), events)
    }

    @Test
    fun checkTimesOutWithoutSpeedButNotWhileDrivingSpeed() {
        val scheduler = TestCoroutineScheduler()
        var tvm = validationManager(CoroutineTimer(StandardTestDispatcher(scheduler)))
        tvm.start()
        // Virtual time one unit short of TIME_OUT reports nothing; two more units cross it, and
        // the timeout reports notDriving.
        scheduler.advanceTimeBy(PhoneOnlyTripValidator.TIME_OUT - 1)
        assertTrue(events.isEmpty())
        scheduler.advanceTimeBy(2)
        assertEquals(listOf(notDriving to 0), events)

        events.clear()
        tvm = validationManager(CoroutineTimer(StandardTestDispatcher(scheduler)))
        tvm.start()
        // With driving-speed locations fed, three whole timeouts pass with no report, so fast
        // locations keep the timeout from firing.
        TripFeed.sendFixes()
        scheduler.advanceTimeBy(PhoneOnlyTripValidator.TIME_OUT * 3)
        assertTrue(events.isEmpty())
        tvm.stop()
    }

    @Test
    fun distanceCountsOnlyMovingFixesThatLeaveTheRadius() {
        val detector = DistancePassedDetector()
        detector.start(app, 0)
        // The steps swing between 0 and 6, each move covering two 15 m steps, or 30 m. Eleven
        // moves give 330 m of path, yet the track never gets more than 90 m from the first
        // location, so currentDistance passes 100 while isDistancePassed stays false.
        TripFeed.sendFixes(listOf(0, 2, 4, 2, 0, 2, 4, 2, 0, 2, 4, 6))
        assertTrue(detector.currentDistance >= 100f)
        assertFalse(detector.isDistancePassed())
        // Steps 8 to 12, 120 to 180 m out, arrive at 0.5 m/s and do not pass the distance.
        TripFeed.sendFixes(listOf(8, 10, 12), speed = 0.5f)
        assertFalse(detector.isDistancePassed())
        // Step 14, 210 m out at the default 15 m/s, passes the distance and also marks driving.
        TripFeed.sendFixes(listOf(14))
        assertTrue(detector.isDistancePassed())
        assertTrue(detector.isDriving)
        detector.stop(app)
    }

    @Test
    fun speedDrivesAboveSixMetresPerSecondOverTheLastTenFixes() {
        val detector = SpeedDetector(SpeedDetector.SPEED_MODE_NOT_DRIVING, 90000)
        detector.setDetectorListener(listener)
        // Appends each speed to mSpeeds and evaluates the whole list again, as each new location
        // would.
        fun feed(speed: Float, n: Int) = repeat(n) { detector.mSpeeds.add(speed); detector.handleSpeed(detector.mSpeeds) }
        feed(6f, 9)
        feed(6f, 1) // ten fixes at exactly 6 m/s
        assertTrue(events.isEmpty())
        // Ten speeds of 7 make the last-ten average 7, above 6, and the detector reports driving
        // with 50.
        feed(7f, 10)
        assertEquals(listOf(driving to 50), events)
        assertTrue(detector.isDriving)
        feed(3f, 2) // the last ten still average above 6
        assertEquals(1, events.size)
        // A third 3 leaves seven 7s and three 3s in the last ten, an average of 5.8, so driving
        // ends and notDriving with 50 is reported.
        feed(3f, 1)
        assertFalse(detector.isDriving)
        // A timeout while not driving reports notDriving again, this time with 100.
        detector.onTimeout(notDriving)
        assertEquals(listOf(driving to 50, notDriving to 50, notDriving to 100), events)
        detector.stopTimer()
    }

    @Test
    fun startActivityNeedsTwoConfidentVehicleResults() {
        val detector = StartActivityDetector(null)
        detector.setDetectorListener(listener)
        // 64 does not count and 65 does. With the walking result ignored, the 70 result is the
        // second counted vehicle result and reports driving with 50.
        detector.handleActivityRecognition(activity(DsActivityType.IN_VEHICLE, 64))
        detector.handleActivityRecognition(activity(DsActivityType.IN_VEHICLE, 65))
        detector.handleActivityRecognition(activity(DsActivityType.WALKING, 90)) // ignored right after a vehicle result
        assertTrue(events.isEmpty())
        detector.handleActivityRecognition(activity(DsActivityType.IN_VEHICLE, 70))
        assertEquals(listOf(driving to 50), events)
        assertTrue(detector.isDriving)
        detector.stopTimer()
    }

    @Test
    fun stopActivityCountsWeightedNonVehicleResults() {
        val detector = StopActivityDetector(null)
        detector.setDetectorListener(listener)
        // Twenty-three confident STILL results are not yet enough to report a stop.
        repeat(23) { detector.handleActivityRecognition(activity(DsActivityType.STILL, 90)) }
        assertTrue(events.isEmpty())
        detector.handleActivityRecognition(activity(DsActivityType.IN_VEHICLE, 90))
        detector.handleActivityRecognition(activity(DsActivityType.WALKING, 50, System.currentTimeMillis() - 75000))
        // After a vehicle result and a walking result dated 75 s back, the count stands at 22.
        assertEquals(22, detector.consecutiveNonDrivingActivities)
        detector.handleActivityRecognition(activity(DsActivityType.WALKING, 50))
        // A fresh walking result at confidence 50 adds 22 * 3 = 66, bringing the count to 88 and
        // reporting notDriving with 70.
        assertEquals(22 + 22 * 3, detector.consecutiveNonDrivingActivities)
        assertEquals(listOf(notDriving to 70), events)
        assertFalse(detector.isDriving)
        detector.stopTimer()
    }

    @Test
    fun stopDetectorReportsOnceWhenActivityAndSpeedAgree() {
        val speed = SpeedDetector(SpeedDetector.SPEED_MODE_NOT_DRIVING, 90000)
        val stop = StopDetectorActivityAndGPS(app, null, listener, StopActivityDetector(null), speed)
        stop.start(app, 0, listOf())
        TripFeed.sendActivity(DetectedActivity.WALKING, 2)
        TripFeed.sendActivity(DetectedActivity.WALKING)
        // Three walking results in a row give exactly one notDriving, with 100.
        assertEquals(listOf(notDriving to 100), events)

        events.clear()
        // Stopping and starting resets the count, and the vehicle result between the walking
        // results keeps it from reaching a report.
        stop.stop(app)
        stop.start(app, 0, listOf())
        TripFeed.sendActivity(DetectedActivity.WALKING)
        TripFeed.sendActivity(DetectedActivity.IN_VEHICLE)
        TripFeed.sendActivity(DetectedActivity.WALKING)
        assertTrue(events.isEmpty())

        // While the speed still says driving, a stop below full confidence waits for the speed.
        repeat(10) { speed.mSpeeds.add(15f); speed.handleSpeed(speed.mSpeeds) }
        TripFeed.sendActivity(DetectedActivity.WALKING, confidence = 40)
        assertTrue(events.isEmpty())
        // Ten speeds of 2 replace the ten of 15 in the last-ten average. The speed stops saying
        // driving, and the pending stop is reported as notDriving with 50.
        repeat(10) { speed.mSpeeds.add(2f); speed.handleSpeed(speed.mSpeeds) }
        assertEquals(listOf(notDriving to 50), events)
        stop.stop(app)
    }
}
