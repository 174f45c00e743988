/*
 * Checks how a portal call turns an Identity into a signed token, an API URL and a user ID. The
 * first call resolves all three and caches them. A clock change empties the user-ID cache. A 401
 * that carries a server date triggers one retry with a stored clock offset. Each failing step maps
 * to its own NetworkException. Helpers from PortalTest supply the shared identity and the requests
 * the local REST server received since they were last read.
 */
package com.melriro.mobile.android.portal

import android.content.Intent
import android.os.Looper
import com.melriro.mobile.android.common.AWSEndpointResolver
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.TimeMonitoringOffsetStore
import com.melriro.mobile.android.common.TokenSigner
import com.melriro.mobile.android.common.common
import com.melriro.mobile.android.portal.trip.TripService
import com.melriro.mobile.android.portal.user.User
import com.melriro.mobile.android.portal.user.UserService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInTokenSigner
import standin.await
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PortalIdentityTest : PortalTest() {

    private fun fetchUser(id: Identity = identity) = ok<User> { UserService(id).fetch(callback = it) }

    @Test fun firstCallFindsUrlTokenAndUserOnceThenReusesThem() { // J1, J2
        assertEquals("U1", fetchUser().id)
        assertEquals(listOf("GET ${B}identity", "GET ${B}users/U1"), sent())
        // The token is cut from the logged Authorization header of the first request and split
        // into its header, payload and signature segments.
        val jwt = Regex("authorization=Bearer ([^,}]+)").find(standIns.rest.requests[0])!!.groupValues[1].split(".")
        fun part(i: Int) = JSONObject(String(Base64.getUrlDecoder().decode(jwt[i])))
        assertEquals(listOf("RS256", "k1"), listOf(part(0)["alg"], part(0)["kid"]))
        assertEquals(listOf("ext-1", "k1"), listOf(part(1)["sub"], part(1)["iss"]))
        // exp must come after nbf, so the token is valid for a non-empty span of time.
        assertTrue(part(1).has("jti") && part(1).getInt("exp") > part(1).getInt("nbf"))

        fetchUser()
        assertEquals(listOf("GET ${B}users/U1"), sent())
        val srv = AWSEndpointResolver.Endpoint.PORTAL.getQuery("k1")
        // A single SRV query across both calls shows that the portal URL was cached as well.
        assertEquals(1, standIns.dns.queries.count { it.startsWith(srv, ignoreCase = true) })
    }

    @Test fun clockChangeDropsCachedUserIds() { // J3
        fetchUser()
        // Discards the first call's requests so the next assertion sees only what follows the
        // clock change.
        sent()
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // Drains the main looper so the broadcast is delivered before the next fetch.
        shadowOf(Looper.getMainLooper()).idle()
        fetchUser()
        assertEquals(listOf("GET ${B}identity", "GET ${B}users/U1"), sent())
    }

    @Test fun a401WithDateIsRetriedOnceOnTheServersClock() { // J4
        standIns.rest.stop()
        standIns.settings.setProperty("rest.clockSkewSeconds", "3600")
        standIns.startRest()
        val kim = Identity("k1", "ext-3")
        assertEquals("U3", fetchUser(kim).id)
        assertEquals(listOf("GET ${B}identity", "GET ${B}identity", "GET ${B}users/U3"), sent())
        // The stored offset should be about 3,600,000 ms, matching the 3600-second skew, within 5
        // seconds to allow for test timing.
        assertEquals(3_600_000.0, TimeMonitoringOffsetStore.shared[kim]!!.toDouble(), 5_000.0)
    }

    @Test fun failuresOfEachStep() { // J5
        assertSame(NetworkException.SERVER_NOT_FOUND, await<User> { UserService(Identity("k9", "ext-1")).fetch(callback = it) }.throwable)
        val signer = Container.common.inject<TokenSigner>() as StandInTokenSigner
        signer.failure = IllegalStateException("signer down")
        try {
            assertSame(NetworkException.INVALID_TOKEN, await<User> { UserService(identity).fetch(callback = it) }.throwable)
        } finally {
            signer.failure = null
        }
        // Neither the unknown key nor the signer failure got as far as making a REST request.
        assertEquals(listOf<String>(), sent())
        val missing = await { TripService(identity).fetch("nope", callback = it) }.throwable as NetworkException
        assertEquals(NetworkException.Reason.INVALID_STATUS_CODE to 404, missing.reason to missing.statusCode)
        assertEquals("GET ${B}trips/nope", sent().last())
    }
}
