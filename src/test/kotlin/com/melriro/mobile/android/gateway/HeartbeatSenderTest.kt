/*
 * Sends heartbeats through HeartbeatSender to the gateway served by StandIns and reads back what
 * the gateway stored via its "/_standin/state" document. It covers the fields sent, failures for a
 * key without an SRV record and for a stopped gateway, a 401 that reveals the server clock's
 * offset and a retry using that stored offset, and cancellation of a NestedRequest.
 */
package com.melriro.mobile.android.gateway

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.EndpointResolver
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.TimeOffsetStore
import com.melriro.mobile.android.common.common
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIns
import standin.await
import java.net.ConnectException
import java.net.URL
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class HeartbeatSenderTest {

    @get:Rule val standIns = StandIns()

    private fun heartbeats(): List<JsonObject> {
        // inject() infers ConnectivityManager from resolveGatewayURL's parameter type.
        val gateway = await<URL> { Container.common.inject<EndpointResolver>().resolveGatewayURL(Container.common.inject(), "k1", it) }.value
        val state = JsonParser.parseString(URL(gateway, "/_standin/state").readText()).asJsonObject
        // A state without a heartbeats array counts as none sent.
        return state.getAsJsonArray("heartbeats")?.map { it.asJsonObject } ?: emptyList()
    }

    @Test
    fun heartbeatReachesTheGatewayWithItsHeaders() {
        var thread: Thread? = null
        val result = await { cb -> HeartbeatSender().sendHeartbeat(Identity("k1", "ext-1"), "u1", "a\nb") { thread = Thread.currentThread(); cb.execute(it) } }
        // The heartbeat's callback arrives on the main looper thread.
        assertSame(Looper.getMainLooper().thread, thread)
        val stored = heartbeats().single()
        assertEquals(listOf("ext-1", Container.common.inject<DeviceIdentifier>().current, "u1", "a b"),
            listOf("sub", "deviceID", "userID", "diagnosis").map { stored[it].asString })
        assertEquals(stored, JsonParser.parseString(String(result.value!!)))
    }

    @Test
    fun heartbeatFailsWithoutSrvRecordOrGateway() {
        // Key k0 has no SRV record, so it fails with the shared SERVER_NOT_FOUND instance.
        assertSame(NetworkException.SERVER_NOT_FOUND, await { HeartbeatSender().sendHeartbeat(Identity("k0", "ext-1"), "u1", null, it) }.throwable)
        standIns.rest.stop()
        try {
            val result = await { HeartbeatSender().sendHeartbeat(Identity("k1", "ext-1"), "u1", null, it) }
            assertTrue(result.throwable.toString(), result.throwable is ConnectException)
        } finally {
            // Restarts the gateway even if the assertion fails, since the StandIns rule serves the
            // other tests.
            standIns.startRest()
        }
    }

    @Test
    fun heartbeatTokenTakesTheLearntTimeOffset() {
        standIns.rest.stop()
        standIns.settings.setProperty("rest.clockSkewSeconds", "7200")
        // The gateway restarts with its clock 7200 s ahead, so tokens timed by the local clock are
        // refused.
        standIns.startRest()
        val identity = Identity("k1", "ext-skewed")
        val refused = await { HeartbeatSender().sendHeartbeat(identity, null, null, it) }.throwable as NetworkException
        assertEquals(listOf(NetworkException.Reason.INVALID_STATUS_CODE, 401), listOf(refused.reason, refused.statusCode))
        // The 401's date comes from the gateway's clock, so its distance from now is about
        // 7,200,000 ms.
        val offset = refused.date!!.time - System.currentTimeMillis()
        assertTrue(abs(offset - 7_200_000) < 5_000)

        val offsets = Container.common.inject<TimeOffsetStore>()
        // Stored per identity, the offset shifts the sender's next token and the retry is
        // accepted; the finally removes it again.
        offsets[identity] = offset
        try {
            assertTrue(await { HeartbeatSender().sendHeartbeat(identity, null, null, it) }.value != null)
        } finally {
            offsets[identity] = null
        }
    }

    @Test
    fun cancelReachesTheChildRequest() { // 31
        var cancels = 0
        // Cancelling the outer request reaches its child exactly once.
        NestedRequest().apply { childRequest = object : Request { override fun cancel() { cancels++ } } }.cancel()
        assertEquals(1, cancels)
    }
}
