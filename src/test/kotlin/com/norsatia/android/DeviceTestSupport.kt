package com.norsatia.android

import android.os.Looper
import com.norsatia.android.provider.ProviderPermissionManager
import com.norsatia.android.provider.mobile.MockProviderPermissionProvider
import com.norsatia.android.provider.mobile.ProviderPermissionProvider
import com.norsatia.android.timekeeper.TimeKeeper
import com.norsatia.android.timekeeper.TimeTracker
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [done] holds; fails after [ms]. */
fun until(ms: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

class FakeClock(@Volatile var now: Long, @Volatile var elapsed: Long) : TimeTracker {
    override fun currentTimeMillis() = now
    override fun elapsedRealtime() = elapsed
}

/** Puts back what the device tests change in process-wide state. */
@Suppress("DEPRECATION")
fun resetDeviceState() {
    val app = RuntimeEnvironment.getApplication()
    MockProviderPermissionProvider.denyPermissions(app, listOf(
        com.norsatia.android.provider.DsProviderPermission.ACTIVITY,
        com.norsatia.android.provider.DsProviderPermission.GOOGLE_PLAY,
        com.norsatia.android.provider.DsProviderPermission.LOCATION,
        com.norsatia.android.provider.DsProviderPermission.LOCATION_BACKGROUND,
        com.norsatia.android.provider.DsProviderPermission.LOCATION_ENABLED,
        com.norsatia.android.provider.DsProviderPermission.PHONE_STATE))
    ProviderPermissionManager.permissionProvider = ProviderPermissionProvider()
    TimeKeeper.setInstance(null)
}
