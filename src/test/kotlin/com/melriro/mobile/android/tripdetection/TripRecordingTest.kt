/*
 * Tests TripRecorder and the trip encryption on their own. The first test builds a recorder whose
 * configuration holds one external record provider factory, and adds speed, metadata and location
 * providers. It feeds three locations and checks the Trip returned by stop: its id pattern,
 * distance, record-type order and CSV text. The second test encrypts bytes with CryptripEncrypter
 * over AES and RSA, checks the message's header layout and the round trip back to the input. It
 * also checks that the injected TripEncrypter hands its result over on the main looper.
 */
package com.melriro.mobile.android.tripdetection

import android.os.Looper
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Factory
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.tripdetection.TripFeed.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.interfaces.RSAPublicKey

@RunWith(RobolectricTestRunner::class)
class TripRecordingTest {
    @Before
    fun setUp() = TripFeed.setUp()

    @After
    fun tearDown() = TripFeed.tearDown()

    /**
     * Keeps the callback the recorder registers and the timestamp passed to onTripStarted, so the
     * test can push records itself and see the start time.
     */
    private class External : ExternalRecordProvider {
        var callback: ExternalRecordCallback? = null
        var startedAt = 0L
        override fun onTripStarted(timestamp: Long) { startedAt = timestamp }
        override fun add(callback: ExternalRecordCallback) { this.callback = callback }
        override fun removeCallback() {}
        override fun enable() {}
        override fun disable() {}
    }

    @Test
    fun recorderCollectsProvidersAndPostProcessesTheTrip() {
        val external = External()
        val config = Configuration("uuid", "user", "1", setOf(TelemetryEvent.GPS), listOf(Factory<ExternalRecordProvider> { external }))
        val recorder = TripRecorder(app, config)
        val speed = SpeedProvider()
        recorder.addProvider(speed)
        recorder.addProvider(MetadataProvider(listOf(speed)))
        recorder.addRecordProvider(LocationRecordProvider())
        recorder.start(0)
        // The start time is set by hand before onTripStarted, so the external provider must
        // receive exactly 5.
        recorder.recordingTrip.tripStartTime = 5
        recorder.onTripStarted()
        assertEquals(5, external.startedAt)
        // Pushed after the start with timestamp 7, this record still lands fourth in the CSV,
        // right after the 240, 810 and 830 lines.
        external.callback!!.provide(ExternalRecord(999, 7, "late-sorted"))
        TripFeed.sendFixes(listOf(0, 1, 2))
        val trip = recorder.stop(0)
        // A record pushed after stop must not reach the returned trip: only one 999 appears among
        // the types.
        external.callback!!.provide(ExternalRecord(999, 8, "after stop"))

        assertTrue(trip.tripId.matches(Regex("uuid_\\d+_3\\.csv")))
        // The three locations must add up to about 30 metres, within 0.5 either way.
        assertEquals(30.0, trip.distance.toDouble(), 0.5)
        val types = trip.records.map { it.recordType }
        assertEquals(listOf(240, 810, 830, 999), types.take(4))
        assertEquals(241, types.last())
        // Between the four leading records and the closing 241 there are three lines each of 131
        // and 13, one per location, and a single 10852 line.
        assertEquals(mapOf(131 to 3, 13 to 3, 10852 to 1), types.drop(4).dropLast(1).groupingBy { it }.eachCount())
        val lines = trip.toCsvString().lines()
        assertEquals(trip.records.size, lines.size)
        assertEquals("999,7,late-sorted", lines[3])
        assertEquals("10852", lines[4].substringBefore(","))
        // The provider list in the 10852 line names only SpeedProvider, even though metadata and
        // location providers were added too.
        assertTrue(lines[4].endsWith(",1.0.0-alpha1,3.9.0,release-publish,ProviderList:SpeedProvider|"))
        // Coordinates are written with six decimals and the other values with one, as this pattern
        // requires.
        assertTrue(lines.any { it.matches(Regex("131,\\d+,52\\.000135,4\\.000000,0\\.0,1,5\\.0,54\\.0,0\\.0,5\\.0")) })
        assertTrue(lines.any { it.matches(Regex("13,\\d+,54\\.0")) })
    }

    @Test
    fun tripIsEncryptedAsCryptoMessageAndDeliveredOnTheMainLooper() {
        val pub = TripFeed.keys.public as RSAPublicKey
        val input = "131,1,x\n".repeat(50).toByteArray()
        val message = CryptripEncrypter(AESEncrypter(), RSAEncrypter(pub.modulus.toString(16), "65537")).encrypt(input)
        val lines = String(message).lines()
        assertEquals(listOf("-----BEGIN CRYPTO MESSAGE-----", "Version: 1.0", "Symmetric-Algorithm: AES-128-CBC-PKCS7",
            "Asymmetric-Algorithm: RSA-2048-PKCS1"), lines.take(4))
        assertEquals(listOf("Content-Encoding: gzip", ""), lines.subList(6, 8))
        assertEquals(listOf("-----END CRYPTO MESSAGE-----"), lines.drop(9))
        assertEquals(String(input), TripFeed.decrypt(message).second)
        // Each byte becomes two lowercase hex digits and negative bytes are read as unsigned: -1
        // gives ff and -128 gives 80.
        assertEquals("000fff80", bytesToHex(byteArrayOf(0, 15, -1, -128)))

        // The ExternalRecord with a null payload is written as "999,3," with an empty last column.
        val trip = Trip().apply { addRecord(StringRecord(10855, "check:drive", 2)); addRecord(ExternalRecord(999, 3, null)) }
        var result: Result<ByteArray>? = null
        var thread: Thread? = null
        Container.tripDetection.inject<TripEncrypter>().encrypt(trip) { result = it; thread = Thread.currentThread() }
        assertTrue(TripFeed.until { result != null })
        // The callback must run on the main looper's thread, not on the thread that did the
        // encryption.
        assertSame(Looper.getMainLooper().thread, thread)
        assertEquals("10855,2,check:drive\n999,3,", TripFeed.decrypt(result!!.value!!).second)
    }
}
