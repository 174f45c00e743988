/*
 * Shared helpers for the device tests. until polls the Robolectric main looper against a deadline,
 * and assertEachReachesItsOwnReceiver checks how PendingIntents reach registered receivers.
 * FakeClock serves settable times through TimeTracker, and resetDeviceState undoes the
 * process-wide changes the tests make. Tests call until wherever results are posted from other
 * threads.
 */
package com.norsatia.android

import android.app.PendingIntent
import android.os.Looper
import com.norsatia.android.provider.ProviderPermissionManager
import com.norsatia.android.provider.mobile.MockProviderPermissionProvider
import com.norsatia.android.provider.mobile.ProviderPermissionProvider
import com.norsatia.android.timekeeper.TimeKeeper
import com.norsatia.android.timekeeper.TimeTracker
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

/** Idles the main looper until [done] holds; fails after [ms]. */
fun until(ms: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        // Idling first runs posted work, so done sees its effects; the deadline is checked only
        // after done, so a final idle still counts.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // On timeout check throws IllegalStateException with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        // The short sleep lets background threads post more work before the next idle.
        Thread.sleep(10)
    }
}

/**
 * Each of the two requests' [sent] intents reaches its own one of [receivers] only (as the platform
 * matches filters); once the second of [jobs] ends, the first request's receiver stays.
 */
fun assertEachReachesItsOwnReceiver(receivers: () -> List<ShadowApplication.Wrapper>, sent: List<PendingIntent>, jobs: List<Job>) {
    val app = RuntimeEnvironment.getApplication()
    // A receiver counts as reached when its filter matches the saved intent of sent[i];
    // IntentFilter.match returns a negative value on a mismatch.
    val reached = { i: Int -> receivers().filter { it.intentFilter.match(app.contentResolver, shadowOf(sent[i]).savedIntent, false, "t") >= 0 } }
    assertEquals(1, reached(0).size)
    assertEquals(1, reached(1).size)
    // Cancelling the second job must unregister only its own receiver, which until waits for,
    // while the first request still reaches its receiver.
    jobs[1].cancel()
    until { receivers().size == 1 }
    assertEquals(1, reached(0).size)
    jobs[0].cancel()
}

/**
 * Both fields are volatile, so a change the test makes on its thread is seen by code reading the
 * clock on another thread.
 */
class FakeClock(@Volatile var now: Long, @Volatile var elapsed: Long) : TimeTracker {
    override fun currentTimeMillis() = now
    override fun elapsedRealtime() = elapsed
}

/** Puts back what the device tests change in process-wide state. */
@Suppress("DEPRECATION")
fun resetDeviceState() {
    val app = RuntimeEnvironment.getApplication()
    // All six permissions are denied through the mock provider, so none stays granted for the next
    // test.
    MockProviderPermissionProvider.denyPermissions(app, listOf(
        com.norsatia.android.provider.DsProviderPermission.ACTIVITY,
        com.norsatia.android.provider.DsProviderPermission.GOOGLE_PLAY,
        com.norsatia.android.provider.DsProviderPermission.LOCATION,
        com.norsatia.android.provider.DsProviderPermission.LOCATION_BACKGROUND,
        com.norsatia.android.provider.DsProviderPermission.LOCATION_ENABLED,
        com.norsatia.android.provider.DsProviderPermission.PHONE_STATE))
    // A new ProviderPermissionProvider replaces the mock as the process-wide provider.
    ProviderPermissionManager.permissionProvider = ProviderPermissionProvider()
    TimeKeeper.setInstance(null)
}
