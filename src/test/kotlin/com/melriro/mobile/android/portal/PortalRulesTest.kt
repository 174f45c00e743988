/*
 * Unit-tests portal rules that need no running server. It drives the token retry and the
 * cancellation of TokenOffsettingPortalDetailsResolver through inline fakes. It also covers
 * user-ID parsing in CachedUserIdentifier, the URL, query and body composers, the JSON value
 * transformers, alert ordering and parsing, and the model constructors that parse their own JSON.
 * The fakes either call their callbacks synchronously or hold them for the test to fire, so every
 * result can be read right after the call returns.
 */
package com.melriro.mobile.android.portal

import android.net.ConnectivityManager
import com.melriro.mobile.android.common.EmptyRequest
import com.melriro.mobile.android.common.EndpointResolver
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.MockRequestManager
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.common.TimeOffsetStore
import com.melriro.mobile.android.common.TokenResolver
import com.melriro.mobile.android.common.toMap
import com.melriro.mobile.android.portal.alert.Alert
import com.melriro.mobile.android.portal.alert.AlertComposer
import com.melriro.mobile.android.portal.alert.AlertService
import com.melriro.mobile.android.portal.invitation.Invitation
import com.melriro.mobile.android.portal.leaderboard.LeaderboardResourceComposer
import com.melriro.mobile.android.portal.leaderboard.LeaderboardService
import com.melriro.mobile.android.portal.scoring.ScoringAggregate
import com.melriro.mobile.android.portal.scoring.ScoringAverage
import com.melriro.mobile.android.portal.scoring.ScoringVehicleComposer
import com.melriro.mobile.android.portal.serializer.DistanceTransformer
import com.melriro.mobile.android.portal.serializer.EventsTransformer
import com.melriro.mobile.android.portal.serializer.GeometryTransformer
import com.melriro.mobile.android.portal.serializer.SpeedTransformer
import com.melriro.mobile.android.portal.serializer.TransportModeTransformer
import com.melriro.mobile.android.portal.trip.Event
import com.melriro.mobile.android.portal.trip.Point
import com.melriro.mobile.android.portal.trip.Trip
import com.melriro.mobile.android.portal.trip.TransportMode
import com.melriro.mobile.android.portal.trip.TripResourceComposer
import com.melriro.mobile.android.portal.trip.TripUpdateComposer
import com.melriro.mobile.android.portal.user.User
import com.melriro.mobile.android.portal.user.UserUpdateComposer
import com.melriro.mobile.android.portal.vehicle.Vehicle
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.net.URL
import java.util.Date
import kotlin.math.roundToLong

@RunWith(RobolectricTestRunner::class)
class PortalRulesTest {
    /**
     * Fixed portal details with a base URL and user U1; every composer below is converted against
     * these.
     */
    private val details = PortalDetails(URL("http://127.0.0.1:1/ipaid/api/sdk/"), mapOf(), "U1")
    /**
     * Strips the base URL so that assertions compare only the relative path and query.
     */
    private fun URLComposer.url() = convert(details).toString().removePrefix("http://127.0.0.1:1/ipaid/api/sdk/")

    @Test fun onlyA401WithDateIsRetriedAndOnlyOnce() { // J4
        // Builds a resolver whose identifier always fails with the given exception. Returns the
        // offsets the token resolver was asked for, in order, together with the final result.
        fun run(failure: NetworkException): Pair<List<Long?>, Result<PortalDetails>> {
            val offsets = mutableListOf<Long?>()
            val stored = mutableMapOf<Identity, Long?>()
            val resolver = TokenOffsettingPortalDetailsResolver(
                object : TokenResolver {
                    // Records each requested offset, one entry per token attempt.
                    override fun resolve(identity: Identity, offset: Long?, callback: ResultCallback<String>): Request =
                        EmptyRequest().also { offsets += offset; callback.execute(Result.Success("t")) }
                },
                object : EndpointResolver {
                    override fun resolvePortalURL(connectivityManager: ConnectivityManager, apiKey: String, callback: ResultCallback<URL>): Request =
                        EmptyRequest().also { callback.execute(Result.Success(URL("http://127.0.0.1:1/"))) }
                    override fun resolveGatewayURL(connectivityManager: ConnectivityManager, apiKey: String, callback: ResultCallback<URL>) = TODO()
                },
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!,
                object : UserIdentifier {
                    override fun identify(identity: Identity, apiURL: URL, headers: Map<String, String>, callback: ResultCallback<String>): Request =
                        EmptyRequest().also { callback.execute(Result.Failure(failure)) }
                },
                object : TimeOffsetStore {
                    override fun get(key: Identity) = stored[key]
                    override fun set(key: Identity, value: Long?) { stored[key] = value }
                })
            var result: Result<PortalDetails>? = null
            // All fakes complete inline, so result is already set when resolve returns.
            resolver.resolve(Identity("k1", "e"), { result = it })
            return offsets to result!!
        }
        // A 401 whose date is one hour ahead: the first token uses no offset and the retry uses
        // about +3,600,000 ms. Because the identifier fails again, the 401 is returned with no
        // third attempt.
        val (offsets, result) = run(NetworkException.INVALID_STATUS_CODE(401, Date(System.currentTimeMillis() + 3_600_000)))
        assertEquals(null, offsets[0])
        assertEquals(3_600_000.0, offsets[1]!!.toDouble(), 5_000.0)
        assertEquals(listOf(2, 401), listOf(offsets.size, (result.throwable as NetworkException).statusCode))
        // Without a date, or with a status other than 401, there is exactly one attempt.
        assertEquals(1, run(NetworkException.INVALID_STATUS_CODE(401, null)).first.size)
        assertEquals(1, run(NetworkException.INVALID_STATUS_CODE(404, Date())).first.size)
    }

    /**
     * The URL step is held and fired by hand; after cancel, completion of the user-ID step must
     * not reach the caller.
     */
    @Test fun cancelAfterTheUrlStopsTheLaterSteps() { // 9, 10
        var urlStep: ResultCallback<URL>? = null
        var userStep: ResultCallback<String>? = null
        val resolver = TokenOffsettingPortalDetailsResolver(
            object : TokenResolver {
                override fun resolve(identity: Identity, offset: Long?, callback: ResultCallback<String>): Request =
                    EmptyRequest().also { callback.execute(Result.Success("t")) }
            },
            object : EndpointResolver {
                override fun resolvePortalURL(connectivityManager: ConnectivityManager, apiKey: String, callback: ResultCallback<URL>): Request =
                    EmptyRequest().also { urlStep = callback }
                override fun resolveGatewayURL(connectivityManager: ConnectivityManager, apiKey: String, callback: ResultCallback<URL>) = TODO()
            },
            RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!,
            object : UserIdentifier {
                override fun identify(identity: Identity, apiURL: URL, headers: Map<String, String>, callback: ResultCallback<String>): Request =
                    EmptyRequest().also { userStep = callback }
            },
            object : TimeOffsetStore {
                override fun get(key: Identity): Long? = null
                override fun set(key: Identity, value: Long?) {}
            })
        var result: Result<PortalDetails>? = null
        val request = resolver.resolve(Identity("k1", "e"), { result = it })
        // Delivering the URL before cancelling is what starts the identify step, so userStep is
        // already set when it is fired below.
        urlStep!!.execute(Result.Success(URL("http://127.0.0.1:1/")))
        request.cancel()
        userStep!!.execute(Result.Success("U1"))
        assertNull(result)

        var cancels = 0
        // NestedRequest passes cancel on to its current child request exactly once.
        NestedRequest().apply { childRequest = object : Request { override fun cancel() { cancels++ } } }.cancel()
        assertEquals(1, cancels)
    }

    @Test fun identityWithoutAUserIdFails() { // 8, 24
        val id = Identity("k1", "no-user-id")
        // An empty object and a non-JSON body both fail with UNKNOWN, and neither leaves an entry
        // in the shared user-ID store.
        listOf("{}", "<html></html>").forEach { body ->
            var result: Result<String>? = null
            CachedUserIdentifier(MockRequestManager().apply { setSuccessJson(body) }, TimeMonitoringUserIDStore.shared)
                .identify(id, URL("http://127.0.0.1:1/"), mapOf()) { result = it }
            assertSame(NetworkException.UNKNOWN, result!!.throwable)
        }
        assertNull(TimeMonitoringUserIDStore.shared[id])
    }

    @Test fun queriesAndPaths() {
        // With no expansions the query is empty, but the ? is still appended.
        assertEquals("trips/T1?", TripResourceComposer("T1", setOf()).url())
        // The user parameter comes from the details, and true adds expand=scores.
        assertEquals("vehicles/V1/trips?limit=2&user=U1&expand=scores", ScoringVehicleComposer("V1", 2, true).url())
        // With neither mode nor purpose given there is no query at all; TripService reports such
        // an update as MALFORMED_REQUEST.
        assertNull(TripUpdateComposer("T1", null, null).query)
        // Only the last query parameter is compared: MEDIUM severity becomes 2, while cornering
        // and speeding with no value default to 0.
        assertEquals(listOf("eventAlertBraking=2", "scoringAlertCornering=0", "thresholdAlertSpeeding=0"),
            listOf(Alert.Braking(Alert.UserAlert("U2"), Alert.Severity.MEDIUM), Alert.Cornering(Alert.AccountAlert("A1")), Alert.Speeding(Alert.VehicleAlert("V1")))
                .map { AlertComposer(it).query!!.substringAfterLast("&") })
        assertEquals("users/U1/settings/?targetId=A1&targetType=account&scoringAlertCornering=0", AlertComposer(Alert.Cornering(Alert.AccountAlert("A1"))).url())
        // The space in the postal code is form-encoded as +, and the date is written as
        // yyyy-MM-dd.
        assertEquals("leaderboards?userId=U1&localDate=2024-05-01&location=K1A+0B1", // 12
            LeaderboardResourceComposer(DateComponents(2024, 5, 1), setOf(LeaderboardService.Filter.PostalCode("K1A 0B1"))).url())
    }

    @Test fun multipartBodyCountsBytes() {
        // Only the non-null parts are written, so the body holds shareUserProfile and then the
        // display name, ending with the closing boundary and no trailing CRLF.
        val c = UserUpdateComposer("Zoë", null, null, null, null, null, null, null, null, null, false, null)
        val body = String(c.body)
        val boundary = c.headers["Content-Type"]!!.substringAfter("boundary=")
        assertEquals("--$boundary\r\nContent-Disposition: form-data; name=\"shareUserProfile\"\r\n\r\nfalse\r\n--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"publicDisplayName\"\r\n\r\nZoë\r\n--$boundary--", body)
        // Content-Length must equal the byte length of the body, not the length of the string.
        assertEquals(c.body.size.toString(), c.headers["Content-Length"])
    }

    @Test fun transformers() {
        // Speeds are divided by 3.6 when read and multiplied by 3.6 when written: 36 becomes 10,
        // and 10 becomes 36.
        assertEquals(listOf(10.0, 36.0), listOf(SpeedTransformer().transformFromJSON(36.0), SpeedTransformer().transformToJSON(10.0)))
        // Numbers are multiplied by 1000, so 2 becomes 2000 and 2.5 becomes 2500; a string yields
        // null.
        assertEquals(listOf(2000.0, 2500.0, null), listOf(2, 2.5, "2").map { DistanceTransformer().transformFromJSON(it) })
        val modes = TransportModeTransformer()
        // PASSENGER and PUBLIC_TRANSIT are written under different names, and UNKNOWN is written
        // as OTHER and read back from it.
        assertEquals(listOf("CAR_PASSENGER", "PUBLIC_TRANSPORTATION", "OTHER"),
            listOf(TransportMode.PASSENGER, TransportMode.PUBLIC_TRANSIT, TransportMode.UNKNOWN).map { modes.transformToJSON(it) })
        assertEquals(listOf(TransportMode.PASSENGER, TransportMode.UNKNOWN), listOf("CAR_PASSENGER", "OTHER").map { modes.transformFromJSON(it) })
        @Suppress("UNCHECKED_CAST") val points = GeometryTransformer().transformFromJSON("_p~iF~ps|U_ulLnnqC") as List<Point> // Google's sample at precision 6
        // Coordinates are scaled by 1e6 and rounded so the comparison does not depend on
        // floating-point noise.
        assertEquals(listOf(3850000L to -12020000L, 4070000L to -12095000L), points.map { (it.latitude * 1e6).roundToLong() to (it.longitude * 1e6).roundToLong() })
        val events = EventsTransformer().transformFromJSON(JSONObject("""{"MultiLevelSpeedViolation":[{"kmPerHour":90.0}],"HardStop":[{}]}"""))
        // A known key maps to a core event type, while an unrecognized key is kept by name as an
        // OtherEventType.
        assertEquals(setOf(Event.CoreEventType.SPEEDING, Event.OtherEventType("HardStop")), (events as Map<*, *>).keys)
    }

    @Test fun alertSettingsTakeIntegralNumbers() {
        // One value is written as 120 and the other as 50.0; both must come back as Int.
        val settings = JSONObject("""{"settings":{"thresholdAlertSpeeding":{"value":120},"scoringAlertDistractedDriving":{"value":50.0}}}""")
        val alerts = AlertService.AlertSerializer(Alert.SelfAlert("U1")).parse(settings.toMap())
        // The parsed list puts Distracted first, even though speeding comes first in the JSON.
        assertEquals(listOf(50, 120), listOf((alerts[0] as Alert.Distracted).score, (alerts[1] as Alert.Speeding).speedThreshold))
    }

    @Test fun alertsSortByTargetThenType() { // 11
        val v1 = Alert.Braking(Alert.VehicleAlert("V1"))
        val u2 = Alert.Braking(Alert.UserAlert("U2"))
        val u1Braking = Alert.Braking(Alert.UserAlert("U1"))
        val u1Acceleration = Alert.Acceleration(Alert.SelfAlert("U1"))
        // Alerts for U1, whether the target is Self or User, come before U2 and then the vehicle;
        // within U1, Acceleration comes before Braking.
        assertEquals(listOf(u1Acceleration, u1Braking, u2, v1), listOf(v1, u2, u1Braking, u1Acceleration).sorted())
    }

    @Test fun scoresTakeWholeNumbersAndSerialize() { // 13, 26, 32, 37
        val aggregate = ScoringAggregate("""{"highestScore":95,"tripScoringDailyAggregate":[{"duration":86400,"scoreType":2,"score":88,"componentScores":{"payd":{"score":77}}}]}""")
        val day = aggregate.dailyScores[0]
        // Whole numbers in the JSON are read as Double scores, while duration stays a Long and
        // scoreType an Int.
        assertEquals(listOf(95.0, 86400L, 2, 88.0, 77.0), listOf(aggregate.highestScore, day.duration, day.type, day.score, day.payd.score))
        val average = ScoringAverage("""{"averageScore":81,"tripScoringAverage":{"componentScores":{"payd":75}}}""")
        assertEquals(listOf(81.0, 75.0), listOf(average.averageScore, average.tripScoringAverage.componentScore.payd))
        // writeObject throws if either object graph is not serializable.
        listOf(aggregate, average).forEach { ObjectOutputStream(ByteArrayOutputStream()).writeObject(it) }
        // An integral tripScore still yields a Double score.
        assertEquals(87.0, Trip(mapOf("tripId" to "T1", "tripScore" to 87)).score, 0.0)
    }

    @Test fun modelsParseTheirOwnJson() { // J38
        val v = Vehicle("""{"vehicleId":"V1","year":2020,"usersByRole":{"OWNER":[{"userId":"U1"}]}}""")
        assertEquals(listOf("V1", 2020, listOf("U1")), listOf(v.vehicleId, v.year, v.getOwnerIds()))
        // Two vehicles with the same vehicleId but different other fields count as equal in a set.
        assertEquals(1, setOf(v, Vehicle("""{"vehicleId":"V1"}""")).size) // 33
        val i = Invitation("""{"invitationId":"I1","status":"DECLINED","fromUser":{"userId":"U1"},"toUser":{"userId":"U2"},"account":{"acountId":"A1"}}""")
        // The account ID is read from the acountId key, and toUser becomes secondaryDriver.
        assertEquals(listOf(Invitation.Status.DECLINED, "U2", "A1"), listOf(i.status, i.secondaryDriver?.userId, i.account?.accountId))
        assertEquals(81.0, ScoringAverage("""{"averageScore":81.0}""").averageScore, 0.0)
        assertEquals(3600L, ScoringAggregate("""{"tripScoringDailyAggregate":[{"secondsOfDriving":3600}]}""").dailyScores[0].secondsOfDriving)
        assertEquals(77.0, ScoringAggregate.DailyScore("""{"componentScores":{"payd":{"score":77.0}}}""").payd.score, 0.0)
        assertEquals("Sam", User("""{"userId":"U1","publicDisplayName":"Sam"}""").displayName)
        // A truncated document makes each model constructor throw JSONException.
        listOf<(String) -> Any>({ Vehicle(it) }, { Invitation(it) }, { ScoringAverage(it) }, { ScoringAggregate(it) }, { User(it) })
            .forEach { parse -> assertThrows(JSONException::class.java) { parse("{\"userId\":") } }
    }
}
