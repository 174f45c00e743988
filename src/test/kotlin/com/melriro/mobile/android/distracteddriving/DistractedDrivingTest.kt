/*
 * Feeds DistractedDrivingRecordProvider with broadcasts, shadow system services and gravity
 * events, and checks the "type=payload" records it hands to its callback. It covers types 841 call
 * state, 842 call angle, 843 audio route, 844 instability, 845 screen, 846 lock and 847
 * orientation. A controllable TimeKeeper clock stamps records, and gravity events advance it by
 * 100 ms each. Records arrive on IO threads, so checks poll with a bounded wait while draining the
 * main looper.
 */
package com.melriro.mobile.android.distracteddriving

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.telephony.TelephonyManager
import com.melriro.mobile.android.common.Factory
import com.melriro.mobile.android.tripdetection.Configuration
import com.melriro.mobile.android.tripdetection.ExternalRecord
import com.melriro.mobile.android.tripdetection.ExternalRecordCallback
import com.melriro.mobile.android.tripdetection.ExternalRecordProvider
import com.melriro.mobile.android.tripdetection.TripRecorder
import com.norsatia.android.provider.DsProviderPermission
import com.norsatia.android.provider.ProviderPermissionManager
import com.norsatia.android.sensors.SensorProviderManager
import com.norsatia.android.sensors.mobile.PhoneHardwareSensorProvider
import com.norsatia.android.timekeeper.TimeKeeper
import com.norsatia.android.timekeeper.TimeTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DistractedDrivingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sm = app.getSystemService(SensorManager::class.java)
    private val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
    private val clock = object : TimeTracker {
        @Volatile var now = 1_700_000_000_000L
        override fun currentTimeMillis() = now
        override fun elapsedRealtime() = now
    }
    /**
     * Records are appended from IO threads while the test thread reads, hence a copy-on-write
     * list.
     */
    private val records = CopyOnWriteArrayList<ExternalRecord>()
    private val cb = object : ExternalRecordCallback {
        override fun provide(record: ExternalRecord) { records += record }
    }
    private val p = DistractedDrivingRecordProvider(app)

    /** The hardware provider keeps the first SensorManager and its flows for the process. */
    private fun forgetSensorManager() {
        PhoneHardwareSensorProvider::class.java.getDeclaredField("sensorManager").apply { isAccessible = true }.set(null, null)
        (PhoneHardwareSensorProvider::class.java.getDeclaredField("sensorSubscriptionMap")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Before
    fun setUp() {
        // Runs before adding the sensor, so that the provider registers with this test's
        // SensorManager rather than a previous test's.
        forgetSensorManager()
        shadowOf(sm).addSensor(gravity)
        TimeKeeper.setInstance(clock)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    @After
    fun tearDown() {
        // Disables before forgetting the manager so the detectors unsubscribe from the flows being
        // cleared.
        p.disable()
        forgetSensorManager()
        TimeKeeper.setInstance(null)
    }

    /**
     * No types means all records.
     */
    private fun got(vararg types: Int) = records.filter { types.isEmpty() || it.recordType in types }
        .map { "${it.recordType}=${it.payload}" }

    private fun until(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            // Broadcast receivers and posted work run on the main looper, so it is drained on
            // every poll.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return done()
    }

    /** Records arrive on IO threads: waits a bounded time for [want], then compares. */
    private fun expect(want: List<String>, vararg types: Int) {
        until { got(*types) == want }
        assertEquals(want, got(*types))
    }

    private fun send(action: String, vararg extras: Pair<String, Any>) {
        val i = Intent(action)
        // Int values go in as Int extras; any other value must be a String or the cast throws.
        extras.forEach { (k, v) -> if (v is Int) i.putExtra(k, v) else i.putExtra(k, v as String) }
        app.sendBroadcast(i)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun call(state: String) {
        send(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE to state)
        Thread.sleep(150) // the call-angle collector subscribes on IO; the flow has no replay
    }

    private fun start() {
        p.add(cb)
        p.enable()
        // Waits for the gravity listener, then 150 ms more for the IO collectors to subscribe.
        until { shadowOf(sm).listeners.isNotEmpty() }
        Thread.sleep(150)
    }

    /** One gravity event per 100 ms of the clock; each is stamped on IO when it arrives. */
    private fun hold(x: Float, y: Float, z: Float, n: Int = 1) = repeat(n) {
        clock.now += 100
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
            .setValues(floatArrayOf(x, y, z)).setTimestamp(clock.now * 1_000_000).build())
        Thread.sleep(40)
    }

    @Test
    fun providerReportsScreenAndLockAtEnableWithTheClockAndStopsOnAddAndDisable() {
        assertEquals(listOf(DsProviderPermission.PHONE_STATE), p.getRequiredPermissions())
        start()
        // Enabling reports the current screen (845) and lock (846) state at once, both stamped
        // with the clock's time.
        expect(listOf("845=1", "846=1"))
        assertEquals(listOf(clock.now, clock.now), records.map { it.timestamp })
        p.add(cb) // replacing the callback stops the detectors until enable()
        send(Intent.ACTION_SCREEN_OFF)
        hold(0f, 0f, 9.81f, 3)
        // Still two: while the callback was replaced, neither the screen-off nor the gravity
        // events produced a record.
        assertEquals(2, records.size)
        p.enable()
        // After enable() again the screen-off is reported as 845=0, and the later screen-on after
        // disable() is not.
        send(Intent.ACTION_SCREEN_OFF)
        p.disable()
        send(Intent.ACTION_SCREEN_ON)
        p.removeCallback()
        p.enable() // reports the screen on to no one
        expect(listOf("845=1", "846=1", "845=0"))
    }

    @Test
    fun callStateIsReadAtStartThenFollowsBroadcasts() {
        // The call state is read at start, so OFFHOOK gives 841=1 before any broadcast.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        start()
        call(TelephonyManager.EXTRA_STATE_RINGING)
        // A repeated state gives no second record.
        call(TelephonyManager.EXTRA_STATE_RINGING)
        send(TelephonyManager.ACTION_PHONE_STATE_CHANGED) // no EXTRA_STATE: dropped
        call(TelephonyManager.EXTRA_STATE_IDLE)
        // Expected: OFFHOOK 1, RINGING 0, IDLE 2.
        expect(listOf("841=1", "841=0", "841=2"), 841)
    }

    @Test
    fun callAngleIsReportedWithHysteresisOnlyDuringACall() {
        start()
        // Twelve upright samples give no record, because no call is active.
        hold(0f, 9.81f, 0f, 12) // upright, but no call
        call(TelephonyManager.EXTRA_STATE_OFFHOOK)
        hold(0f, 9.81f, 0f, 11) // ten of ten samples at the ear once a second has passed
        expect(listOf("842=1"), 842)
        // Seven off-angle samples, then three upright ones, make the next second's count 3 of 10.
        hold(0f, 9.81f, 4.5f, 7) // z 0.46 is not at call angle
        hold(0f, 9.81f, 0f, 3) // 3 of 10 at the next second keep the state
        expect(listOf("842=1"), 842)
        // Ten flat samples make the count 0, and the state flips to 842=0.
        hold(0f, 0f, 9.81f, 10) // the second after counts 0
        expect(listOf("842=1", "842=0"), 842)
        call(TelephonyManager.EXTRA_STATE_IDLE)
        // After IDLE, upright samples are ignored again.
        hold(0f, 9.81f, 0f, 12)
        expect(listOf("842=1", "842=0"), 842)
    }

    @Test
    fun audioRouteIsRecordedOnlyWhileACallIsConnected() {
        val am = app.getSystemService(AudioManager::class.java)!!
        start()
        // A plug before the call is connected is not recorded.
        send(Intent.ACTION_HEADSET_PLUG, "state" to 1)
        call(TelephonyManager.EXTRA_STATE_OFFHOOK)
        send(Intent.ACTION_HEADSET_PLUG, "state" to 1)
        // The repeated plug-in gives no second record.
        send(Intent.ACTION_HEADSET_PLUG, "state" to 1)
        am.isSpeakerphoneOn = true
        send(Intent.ACTION_HEADSET_PLUG, "state" to 0)
        am.isBluetoothScoOn = true
        send(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        call(TelephonyManager.EXTRA_STATE_IDLE)
        send(Intent.ACTION_HEADSET_PLUG, "state" to 1)
        // Expected: wired headset 2, then speaker 1 once unplugged with the speakerphone on, then
        // 3 after SCO turns on. The plug after IDLE is dropped.
        expect(listOf("843=2", "843=1", "843=3"), 843)
    }

    @Test
    fun instabilityNeedsMoreThanTwoLargeChangesInTenSamples() {
        start()
        hold(0f, 9.81f, 0f, 3) // the first evaluated sample always reports
        // Turning from y-up to x-up changes each of those axes by 1 g, well over the 0.3 g
        // threshold.
        hold(9.81f, 0f, 0f, 2) // two changes over 0.3 g
        expect(listOf("844=0"), 844)
        hold(0f, 9.81f, 0f, 1) // the third
        expect(listOf("844=0", "844=1"), 844)
        // Once nine steady samples push both turns and the third change out of the ten-sample
        // window, it drops back to 844=0.
        hold(0f, 9.81f, 0f, 9) // they leave the window
        expect(listOf("844=0", "844=1", "844=0"), 844)
    }

    @Test
    fun screenStateFollowsInteractivityAndBroadcasts() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        start()
        send(Intent.ACTION_SCREEN_ON)
        send(Intent.ACTION_SCREEN_ON)
        send(Intent.ACTION_SCREEN_OFF)
        // Two screen-on broadcasts followed by a screen-off yield just these two records.
        expect(listOf("845=1", "845=0"), 845)
    }

    @Test
    fun screenLockFollowsKeyguardAndUserPresent() {
        val km = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // Locked at start gives 846=0; unlocking plus USER_PRESENT gives 846=1; locking plus
        // SCREEN_OFF gives 846=0 again.
        km.setKeyguardLocked(true)
        start()
        km.setKeyguardLocked(false)
        send(Intent.ACTION_USER_PRESENT)
        send(Intent.ACTION_SCREEN_OFF) // keyguard not locked yet: no change
        km.setKeyguardLocked(true)
        send(Intent.ACTION_SCREEN_OFF)
        expect(listOf("846=0", "846=1", "846=0"), 846)
    }

    @Test
    fun orientationReportsSixPositionsButNeverOther() {
        start()
        // The third vector is diagonal, so no axis dominates. It is never reported, yet the
        // upright sample after it reports 4 again.
        for (g in listOf(floatArrayOf(0f, 9.81f, 0f), floatArrayOf(0f, 9.81f, 0f), floatArrayOf(6.94f, 6.94f, 0f),
                floatArrayOf(0f, 9.81f, 0f), floatArrayOf(0f, 0f, 9.81f), floatArrayOf(0f, 0f, -9.81f),
                floatArrayOf(9.81f, 0f, 0f), floatArrayOf(-9.81f, 0f, 0f), floatArrayOf(0f, -9.81f, 0f))) {
            hold(g[0], g[1], g[2])
        }
        // Expected: y up 4, z+ 0, z- 1, x+ 2, x- 3, y- 5.
        expect(listOf("847=4", "847=4", "847=0", "847=1", "847=2", "847=3", "847=5"), 847)
    }

    @Test
    fun withoutPhoneStatePermissionTheOtherDetectorsStillRun() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        // Like a device targeting API 31+: reading the call state without the permission throws.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        assertEquals(listOf(DsProviderPermission.PHONE_STATE),
            ProviderPermissionManager.getMissingPermissions(app, p.getRequiredPermissions()))
        start()
        call(TelephonyManager.EXTRA_STATE_OFFHOOK)
        send(Intent.ACTION_HEADSET_PLUG, "state" to 1)
        hold(0f, 9.81f, 0f, 12)
        send(Intent.ACTION_SCREEN_OFF)
        // Without the permission there are no 841, 842 or 843 records, but screen, lock,
        // orientation and instability are reported as usual.
        expect(listOf("845=1", "846=1", "847=4", "844=0", "845=0"))
    }

    @Test
    fun detectorValuesBecomeRecordsOfTheRecordedTrip() {
        val config = Configuration("uuid", "user", "1", emptySet(),
            listOf(Factory<ExternalRecordProvider> { DistractedDrivingRecordProvider(app) }))
        val recorder = TripRecorder(app, config)
        SensorProviderManager.setGravityRate(10) // as the trip configured it
        recorder.start(clock.now)
        // Starting the recorder keeps the gravity rate set before it; the test then sets it to 1
        // before sending events.
        assertEquals(10, SensorProviderManager.gravityRecordRate)
        SensorProviderManager.setGravityRate(1)
        until { shadowOf(sm).listeners.isNotEmpty() }
        Thread.sleep(150)
        call(TelephonyManager.EXTRA_STATE_OFFHOOK)
        send(Intent.ACTION_HEADSET_PLUG, "state" to 1)
        hold(0f, 9.81f, 0f, 11)
        // Waits for the call-angle record so that the screen-off lands after it in the trip.
        until { recorder.recordingTrip.records.any { it.recordType == 842 } }
        send(Intent.ACTION_SCREEN_OFF)
        call(TelephonyManager.EXTRA_STATE_IDLE)
        val trip = recorder.stop(clock.now)
        send(Intent.ACTION_SCREEN_ON)
        // The screen-on after stop() is missing, so records reach the trip only between start and
        // stop.
        assertEquals(listOf("845=1", "846=1", "841=1", "843=2", "847=4", "844=0", "842=1", "845=0", "841=2"),
            trip.records.filter { it.recordType in 841..847 }.map { "${it.recordType}=${it.payload}" })
    }
}
