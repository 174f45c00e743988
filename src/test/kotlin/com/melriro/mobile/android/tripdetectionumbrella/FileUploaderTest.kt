/*
 * Tests FileUploader against the REST server run by the StandIns rule. Each uploader gets an
 * identity supplier and an UploadRequest factory that wraps the real UploadSender and records
 * every outcome in results after passing it on. Tests place files in the trips directory and count
 * the POST /trips/ requests the server received. They then check which files remain and what
 * tripsToUpload reports.
 */
package com.melriro.mobile.android.tripdetectionumbrella

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Directories
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.gateway.UploadRequest
import com.melriro.mobile.android.gateway.UploadSender
import com.norsatia.android.trips.API_KEY
import com.norsatia.android.trips.EXTERNAL_ID
import com.norsatia.android.trips.tdu
import com.norsatia.android.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FileUploaderTest {

    @get:Rule val standIns = StandIns()
    private val app = RuntimeEnvironment.getApplication()
    private val results = CopyOnWriteArrayList<Result<Unit>>()
    private val trips = Container.tdu.inject<Directories>().trips

    /** A FileUploader over the real UploadSender that also notes each upload's outcome. */
    private fun uploader(identity: Identity? = Identity(API_KEY, EXTERNAL_ID)) = FileUploader({ identity }, { id ->
        object : UploadRequest {
            override fun upload(filename: String, data: ByteArray, callback: ResultCallback<Unit>) =
                UploadSender(id).upload(filename, data) { callback.execute(it); results.add(it) }
        }
    }).initialize(app, false)

    /**
     * Counts the requests received whose text starts with POST /trips/.
     */
    private fun posts() = standIns.rest.requests.count { it.startsWith("POST /trips/") }

    @Test
    fun aTripIsKeptWhileTheGatewayIsDownThenSentOnce() {
        // Only the .cryptrip file counts as a trip to upload; the .encrypted file stays untouched
        // throughout.
        val trip = File(trips, "a_1_3.cryptrip").apply { writeText("trip") }
        val other = File(trips, "a_2_3.encrypted").apply { writeText("beta") }
        val uploader = uploader()
        // The server is started again in finally, so a timeout here cannot leave it down for the
        // rest of the test.
        standIns.rest.stop()
        try {
            uploader.upload()
            until(20_000) { results.isNotEmpty() }
        } finally {
            standIns.startRest()
        }
        // The failed attempt leaves the file in place and still counted as pending.
        assertTrue(results.single() is Result.Failure && trip.exists())
        assertEquals(1, uploader.tripsToUpload)

        uploader.upload()
        uploader.upload() // the first is still in flight
        until(20_000) { results.size == 2 }
        Thread.sleep(300)
        // until with an always-true condition just idles the main looper once more.
        until { true }
        // results holds the earlier failure plus one success, and the server saw a single POST, so
        // the call made while one upload was in flight sent nothing.
        assertEquals(listOf(2, 1), listOf(results.size, posts()))
        assertFalse(trip.exists())
        assertTrue(other.exists())
        assertEquals(0, uploader.tripsToUpload)
    }

    @Test
    fun nothingIsSentSignedOutOrDisabledAndDeleteEmptiesTheFolder() {
        File(trips, "b_1_3.cryptrip").writeText("trip")
        File(trips, "b_2_3.encrypted").writeText("beta")
        // With no identity, upload sends nothing.
        uploader(null).upload()
        val disabled = uploader().apply { disable() }
        disabled.upload()
        Thread.sleep(300)
        until { true }
        assertEquals(0, posts())
        // A disabled uploader sends nothing but still counts the one .cryptrip file as pending.
        assertEquals(1, disabled.tripsToUpload)
        // delete empties the folder, including the .encrypted file that uploads ignore.
        disabled.delete()
        assertEquals(0, trips.list()!!.size)
    }
}
