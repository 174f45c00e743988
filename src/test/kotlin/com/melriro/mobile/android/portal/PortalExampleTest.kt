/*
 * Runs the portal example end to end against a local DNS server and a local REST server. It
 * initializes the SDK with a test token signer, calls the user, trip, scoring and alert services
 * through await, and prints what each returns. After the example block it checks the exact
 * sequence of request paths the REST server saw, starting with the identity lookup. It also checks
 * that request tracing logged the URL, the headers and the result, in that order.
 */
package com.melriro.mobile.android.portal

import com.melriro.mobile.android.common.Directories
import com.melriro.mobile.android.common.Factory
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.initialize
import com.melriro.mobile.android.portal.alert.Alert
import com.melriro.mobile.android.portal.alert.AlertService
import com.melriro.mobile.android.portal.scoring.ScoringService
import com.melriro.mobile.android.portal.trip.TripService
import com.melriro.mobile.android.portal.user.UserService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import standin.RestServer
import standin.SrvDnsServer
import standin.StandInTokenSigner
import standin.await
import standin.loadSettings
import java.io.File

/** The README's portal example: a few services against the stand-ins, printing what they return. */
@RunWith(RobolectricTestRunner::class)
class PortalExampleTest {
    /**
     * Runs before each test so that the request sequence asserted below starts from empty portal
     * caches, not from whatever an earlier test left behind.
     */
    @Before fun newProcess() = emptyPortalCaches()

    @Test fun main() {
        // example:start
        val settings = loadSettings("stubs/standin.properties")
        val dns = SrvDnsServer(settings).apply { start() }           // answers the portal's SRV name for "k1"
        val rest = RestServer(settings, File("stubs/portal-seed.json")).apply { start() }
        // Set before any service call, so the first portal lookup is answered by the local DNS
        // server's listen address.
        System.setProperty("dns.server", settings.getProperty("dns.listen"))
        try {
            val context = RuntimeEnvironment.getApplication()
            val root = File(context.filesDir, "sdk")
            initialize(context, Directories(root, File(root, "logs"), File(root, "trips")), tokenSignerFactory = Factory { StandInTokenSigner() })
            val identity = Identity("k1", "ext-1")                  // no URL: SRV gives it, the signer signs the token
            SerializableService.enableTrace(true)

            val user = await { UserService(identity).fetch(callback = it) }.value!!
            println("user: ${user.displayName}")
            val trip = await { TripService(identity).fetchLastTrip(it) }.value!!.first()
            println("last trip: ${trip.id}, ${trip.distance} m, score ${trip.score}")
            val scores = await { ScoringService(identity).fetchLast7DaysAverageScores(it) }.value!!
            println("7-day average score: ${scores.averageScore}")
            // The registration result is ignored; it shows up as the first users/U1/settings/
            // request, and the fetch below is the second.
            await { AlertService(identity).registerAlert(Alert.Speeding(Alert.SelfAlert(user.id), 120), it) }
            val alerts = await { AlertService(identity).fetchAlerts(Alert.SelfAlert(user.id), it) }.value!!
            println("alerts: $alerts")
        } finally {
            // Tracing is switched off in the finally block so later tests do not keep logging
            // under the SerializableService tag.
            SerializableService.enableTrace(false)
            rest.stop()
            dns.stop()
        }
        // example:end
        assertEquals(listOf("identity", "users/U1", "users/U1/trips", "users/U1/averageScores", "users/U1/settings/", "users/U1/settings/"),
            rest.requests.map { it.substringAfter("/sdk/").substringBefore(" ").substringBefore("?") })
        val trace = ShadowLog.getLogsForTag("SerializableService").map { it.msg }
        assertEquals(listOf("Request URL", "Request headers", "Result"), trace.take(3).map { it.substringBefore(":") }) // J37
        // The logged headers must name Authorization but must never contain the Bearer token text.
        assertEquals(true, trace[1].contains("\"Authorization\"") && !trace[1].contains("Bearer"))
    }
}
