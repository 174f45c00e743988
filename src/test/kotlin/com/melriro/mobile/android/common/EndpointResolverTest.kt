/*
 * Resolves portal and gateway URLs through SRV lookups answered by the StandIns rule, whose DNS
 * side records each query. It checks the lookup names for production and dev keys, the cache in
 * MemoryURLStore, and failures for a key without a record and for no active network.
 */
package com.melriro.mobile.android.common

import android.net.ConnectivityManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIns
import standin.await
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class EndpointResolverTest {

    @get:Rule val standIns = StandIns()
    private val cm get() = Container.common.inject<ConnectivityManager>()
    private val resolver get() = Container.common.inject<EndpointResolver>()

    /**
     * The cache is process-wide, so clearing it makes every test start with a DNS query.
     */
    @Before fun clearCache() = MemoryURLStore.shared.map.clear()

    @Test
    fun resolvesPortalAndGatewayThroughSrvThenFromCache() {
        var thread: Thread? = null
        val portal = await<URL> { cb -> resolver.resolvePortalURL(cm, "k1") { thread = Thread.currentThread(); cb.execute(it) } }
        assertEquals("http://127.0.0.1:18080", portal.value.toString())
        // The callback of a fresh lookup runs off the main looper thread.
        assertNotSame(Looper.getMainLooper().thread, thread)
        assertEquals("http://127.0.0.1:18080", await { resolver.resolveGatewayURL(cm, "k1", it) }.value.toString())
        assertEquals("_k1._mobile-gw._tcp.eds.eng-prod.cloud.telematics.example. SRV", standIns.dns.queries.last())

        val asked = standIns.dns.queries.size
        var cached: Result<URL>? = null
        // No await: a cached hit calls back before resolvePortalURL returns, and it asks DNS
        // nothing new.
        resolver.resolvePortalURL(cm, "k1") { cached = it }
        assertEquals("http://127.0.0.1:18080", cached?.value.toString())
        assertEquals(asked, standIns.dns.queries.size)
    }

    @Test
    fun devKeysAskTheDevZoneAndPort443sTurnToHttps() {
        assertEquals("http://127.0.0.1:18080", await { resolver.resolvePortalURL(cm, "ik1", it) }.value.toString())
        // A key starting with "ik" queries the eng-dev zone and the drivesync-api service instead
        // of mobile-gw.
        assertEquals("_ik1._drivesync-api._tcp.eds.eng-dev.cloud.telematics.example. SRV", standIns.dns.queries.last())
        // k4 comes back as https on port 18443, while k1 comes back as http on 18080.
        assertEquals("https://127.0.0.1:18443", await { resolver.resolveGatewayURL(cm, "k4", it) }.value.toString())
    }

    @Test
    fun keyWithoutRecordOrNetworkFails() {
        val noData = await { resolver.resolvePortalURL(cm, "k0", it) }
        assertTrue(noData.throwable is EndpointResolverException.NoData)
        // a failure is not cached: the next call asks again
        val asked = standIns.dns.queries.size
        await { resolver.resolvePortalURL(cm, "k0", it) }
        assertTrue(standIns.dns.queries.size > asked)

        // With no active network, resolution fails before any lookup result is used.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertTrue(await { resolver.resolveGatewayURL(cm, "k1", it) }.throwable is EndpointResolverException.UnableToResolveURI)
    }
}
