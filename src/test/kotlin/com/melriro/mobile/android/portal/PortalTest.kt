/*
 * Sets up the common base for portal tests. Each test gets the StandIns rule loaded from the seed
 * file and a fixed identity, and the static caches are emptied before it runs, so URLs, tokens,
 * user IDs and offsets cached by an earlier test cannot leak in. Helpers read the REST request log
 * a piece at a time and turn callback-style calls into plain return values.
 */
package com.melriro.mobile.android.portal

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.MemoryTokenStore
import com.melriro.mobile.android.common.MemoryURLStore
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.common.TimeMonitoringOffsetStore
import com.melriro.mobile.android.common.common
import org.junit.Before
import org.junit.Rule
import standin.StandIns
import standin.await
import java.io.File

/** What a new process starts with: the chain's caches (they are statics, which Robolectric keeps between tests) are empty. */
fun emptyPortalCaches() {
    MemoryURLStore.shared.map.clear()
    MemoryTokenStore.shared.map.clear()
    TimeMonitoringUserIDStore.shared.clear()
    TimeMonitoringOffsetStore.shared.clear()
}

/** The portal's stand-ins, seeded with stubs/portal-seed.json; the caches start empty. */
abstract class PortalTest {
    @get:Rule val standIns = StandIns(File("stubs/portal-seed.json"))
    val identity = Identity("k1", "ext-1")
    val dev: String get() = Container.common.inject<DeviceIdentifier>().current
    /**
     * Index of the first REST log entry that sent() has not yet returned. Each call moves it
     * forward by the number of entries it returned, so two calls in a row never see the same
     * request.
     */
    private var seen = 0

    @Before fun emptyCaches() = emptyPortalCaches()

    /** "METHOD path?query" of each request the REST stand-in got since the last look. */
    fun sent(): List<String> = standIns.rest.requests.drop(seen).also { seen += it.size }.map { it.split(" ").take(2).joinToString(" ") }

    /** The whole log entry (headers, body) of the last request. */
    fun last(): String = standIns.rest.requests.last()

    /**
     * Waits for the callback through await. Any reported throwable is rethrown inside an
     * AssertionError, so the test fails with that cause; otherwise the value is cast to T without
     * a check.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> ok(call: (ResultCallback<T>) -> Unit): T = await(call).let { it.throwable?.let { t -> throw AssertionError(t) }; it.value as T }

    companion object {
        const val B = "/ipaid/api/sdk/"
    }
}
