/*
 * Drives RequestManager against the portal served by StandIns. It builds URLs from the resolved
 * portal base and gets bearer tokens from TokenResolver. It covers activation, reading a user, a
 * multipart update, settings, deleting an invitation, and failures that carry the status code and
 * server date.
 */
package com.melriro.mobile.android.common

import android.net.ConnectivityManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns
import standin.await
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class RequestManagerTest {

    @get:Rule val standIns = StandIns()
    private val requests get() = Container.common.inject<RequestManager>()

    /** The portal base as the portal resolver builds it from the SRV answer. */
    private fun portal(path: String): URL {
        val base = await<URL> { Container.common.inject<EndpointResolver>().resolvePortalURL(Container.common.inject<ConnectivityManager>(), "k1", it) }
        return URL(URL(base.value, "ipaid/api/sdk/"), path)
    }

    /**
     * The offset, in milliseconds, is passed to TokenResolver, which shifts the token's times.
     */
    private fun auth(externalReferenceID: String, offset: Long? = null): Map<String, String> {
        val token = await { Container.common.inject<TokenResolver>().resolve(Identity("k1", externalReferenceID), offset, it) }.value!!
        return mapOf("Authorization" to "Bearer $token")
    }

    /**
     * value!! turns a failed request into a NullPointerException in the test.
     */
    private fun get(path: String, headers: Map<String, String>) = String(await { requests.get(portal(path), headers, it) }.value!!)

    @Test
    fun getPostAndDeleteAgainstThePortal() {
        var thread: Thread? = null
        val activation = await { cb ->
            requests.post(portal("activation?activationId=a&activationCode=c&email=e%40x&accountId=ext-9&displayName=e%40x&phoneIdentifier=d9"),
                ByteArray(0), emptyMap()) { thread = Thread.currentThread(); cb.execute(it) }
        }
        // Request callbacks arrive on the main looper thread, unlike the resolver's.
        assertSame(Looper.getMainLooper().thread, thread)
        val id = JSONObject(String(activation.value!!)).getString("userId")
        // The activation's accountId ext-9 becomes the subject whose token identifies the same
        // userId.
        assertEquals(id, JSONObject(get("identity", auth("ext-9"))).getString("userId"))

        val b = "b0undary"
        // A hand-built body: CRLF line ends, and a closing boundary with a trailing "--".
        val form = "--$b\r\nContent-Disposition: form-data; name=\"firstName\"\r\n\r\nEve\r\n" +
            "--$b\r\nContent-Disposition: form-data; name=\"shareUserProfile\"\r\n\r\ntrue\r\n--$b--"
        await { requests.post(portal("users/$id"), form.toByteArray(), auth("ext-9") + ("Content-Type" to "multipart/form-data; boundary=$b"), it) }
        val user = JSONObject(get("users/$id", auth("ext-9")))
        // The field sent as text "true" reads back as a boolean.
        assertEquals(listOf<Any>("Eve", true), listOf(user["firstName"], user["shareUserProfile"]))

        await { requests.post(portal("users/U1/settings/?targetId=U1&targetType=user&thresholdAlertSpeeding=120"), ByteArray(0), auth("ext-1"), it) }
        // The speeding threshold sent as 120 reads back as the float 120.0.
        assertEquals("""{"settings":{"thresholdAlertSpeeding":{"value":120.0}}}""", get("users/U1/settings/?targetId=U1&targetType=user", auth("ext-1")))

        assertTrue(get("users/U1/invitations", auth("ext-1")).contains("\"I1\""))
        assertTrue(await { requests.delete(portal("users/U1/invitations/I1"), ByteArray(0), auth("ext-1"), it) }.value!!.isEmpty())
        assertEquals(0, JSONArray(get("users/U1/invitations", auth("ext-1"))).length())
    }

    @Test
    fun statusFromFourHundredFailsWithItsCodeAndDate() {
        // The first pass sends no token; the second sends a token shifted one hour back
        // (-3,600,000 ms). Both get 401.
        for (headers in listOf(emptyMap(), auth("ext-1", -3_600_000L))) {
            val failure = await { requests.get(portal("identity"), headers, it) }.throwable as NetworkException
            assertEquals(listOf(NetworkException.Reason.INVALID_STATUS_CODE, 401), listOf(failure.reason, failure.statusCode))
            // The exception's date comes from the response and, with no clock skew, lies within 5
            // s of the local clock.
            assertTrue(Math.abs(failure.date!!.time - System.currentTimeMillis()) < 5_000)
        }
        val missing = await { requests.get(portal("users/nobody"), auth("ext-1"), it) }.throwable as NetworkException
        assertEquals(404, missing.statusCode)
    }
}
