/*
 * Exercises the shared helpers, each against the Robolectric application: logging to the system
 * log and to the single file under sdk/logs, the dependency Container and its parent chain, the
 * persisted device identifier, the offset store cleared by a time change, and JSON conversion.
 */
package com.melriro.mobile.android.common

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files
import com.norsatia.android.log.Log as DsLog

@RunWith(RobolectricTestRunner::class)
class CommonTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * single() throws unless exactly one log file exists, so every logger must write to the same
     * file.
     */
    private fun logText(): String {
        val logs = File(app.filesDir, "sdk/logs")
        return logs.listFiles()!!.single().readText()
    }

    /**
     * File writes can trail the log call, so this polls every 20 ms for up to 5 s. It returns the
     * last text even on timeout so that the assertion reports the mismatch.
     */
    private fun awaitLog(fragment: String): String {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            logText().let { if (it.contains(fragment)) return it }
            Thread.sleep(20)
        }
        return logText()
    }

    @Test
    fun logLinesReachSystemLogAndFileOnce() {
        // Resolving Logger through three fresh child containers must not add sinks; the counts of
        // 1 below show each line is written once.
        repeat(3) { Container(Container.common).inject<Logger>() }
        DsLog.i("T", "hello")
        DsLog.d("T", "dbg")
        DsLog.e("T", "x", RuntimeException("boom"))
        log.i("y")
        val levels = ShadowLog.getLogsForTag("T").map { it.type to it.msg }
        assertEquals(android.util.Log.INFO to "hello", levels[0])
        assertEquals(android.util.Log.DEBUG, levels[1].first)
        assertTrue(levels[2].first == android.util.Log.ERROR && levels[2].second.contains("boom"))
        val text = awaitLog(" - y\n")
        // Matches a 12-hour timestamp with AM/PM, the level in brackets, the escaped thread name
        // in angle brackets, then tag and message.
        assertEquals(1, Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d [AP]M \[INFO] <${Regex.escape(Thread.currentThread().name)}> T - hello\n""").findAll(text).count())
        // Debug lines reach the system log but not the file, and an error carries its exception's
        // stack text.
        assertTrue(!text.contains("dbg") && text.contains("[ERROR]") && text.contains("java.lang.RuntimeException: boom"))
        assertEquals(1, Regex(" - y\n").findAll(text).count())
    }

    @Test
    fun containerResolvesDefaultsWalksParentsAndFails() {
        val child = Container(Container.common)
        assertSame(app, child.inject<Context>())
        assertTrue(child.inject<ConnectivityManager>() is ConnectivityManager)
        // Logger and RequestManager come back as the same instance on every inject, but
        // TimeMonitor comes back new each time.
        assertSame(child.inject<Logger>(), child.inject<Logger>())
        assertTrue(child.inject<Logger>() is MultiLogger)
        assertSame(child.inject<RequestManager>(), child.inject<RequestManager>())
        assertTrue(child.inject<RequestManager>() is HTTPConnectionRequestManager)
        assertTrue(child.inject<EndpointResolver>() is AWSEndpointResolver)
        assertTrue(child.inject<TokenResolver>() is CachingTokenResolver)
        assertSame(TimeMonitoringOffsetStore.shared, child.inject<TimeOffsetStore>())
        assertNotEquals(child.inject<TimeMonitor>(), child.inject<TimeMonitor>())
        assertEquals(File(app.filesDir, "sdk/trips"), child.inject<Directories>().trips)

        val own = Identity("own", "x")
        child.register<Identity> { _, _ -> own }
        assertSame(own, child.inject<Identity>())
        child.deregister<Identity>()
        try {
            child.inject<Identity>()
            // AssertionError is not an InjectionException, so it escapes the catch and fails the
            // test.
            throw AssertionError("no injection expected")
        } catch (e: InjectionException) {
            // The same UNDEFINED instance is thrown every time, so callers can compare by
            // identity.
            assertSame(InjectionException.UNDEFINED, e)
        }
        // A null value falls through to the parent.
        val parent = Container().apply { register<String> { _, _ -> "parent" } }
        assertEquals("parent", Container(parent).apply { register<String> { _, _ -> null } }.inject<String>())
    }

    @Test
    fun deviceIdentifierPersistsAndRefreshes() {
        val root = Files.createTempDirectory("dev").toFile()
        val dirs = Directories(root, File(root, "logs"), File(root, "trips"))
        // Clearing the static value makes the next instance read the .device file instead of the
        // cached value.
        PersistentComposedDeviceIdentifier.DEVICE_IDENTIFIER = null
        val id = PersistentComposedDeviceIdentifier(dirs).current
        assertTrue(id.matches(Regex("[0-9a-f]{32}")))
        PersistentComposedDeviceIdentifier.DEVICE_IDENTIFIER = null
        assertEquals(id, PersistentComposedDeviceIdentifier(dirs).current)
        assertEquals(id, File(root, ".device").readText())
        // Refreshing writes a new 32-hex value to the file, and later instances read it back.
        val refreshed = PersistentComposedDeviceIdentifier(dirs).refreshDeviceIdentifier()
        assertNotEquals(id, refreshed)
        assertEquals(refreshed, File(root, ".device").readText())
        assertEquals(refreshed, PersistentComposedDeviceIdentifier(dirs).current)
    }

    @Test
    fun timeChangeClearsStoredOffsets() {
        // Builds its own store rather than the shared one, so other tests' offsets are untouched.
        val store = TimeMonitoringOffsetStore(Container.common.inject<TimeMonitor>())
        store[Identity("k", "e")] = 5L
        assertEquals(5L, store[Identity("k", "e")])
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // Idling the main looper delivers the ACTION_TIME_CHANGED broadcast before the store is
        // read again.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(store[Identity("k", "e")])
    }

    @Test
    fun jsonConvertsToMapsAndLists() {
        val map = JSONObject("""{"a":[1,null,{"b":"x"}],"c":1.5}""").toMap()
        // The null inside the array is dropped, and numbers keep their kinds: 1 stays an Int and
        // 1.5 a Double.
        assertEquals(mapOf("a" to listOf(1, mapOf("b" to "x")), "c" to 1.5), map)
        assertEquals(Identity("k", "e"), Identity("k", "e"))
        assertEquals(Identity("k", "e").hashCode(), Identity("k", "e").hashCode())
    }
}
