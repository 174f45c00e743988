/*
 * Exercises each portal service against the local REST server and its seeded users, trips,
 * vehicles, scores and invitations. Each test checks both the parsed model and the exact method,
 * path and query of every request. Calls go through ok or await, and sent() yields the requests
 * made since it was last read, so drop(1) skips the identity lookup that comes before the first
 * authenticated call. Services are built fresh on each use from the shared identity.
 */
package com.melriro.mobile.android.portal

import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.portal.alert.Alert
import com.melriro.mobile.android.portal.alert.AlertService
import com.melriro.mobile.android.portal.content.ContentService
import com.melriro.mobile.android.portal.content.Key
import com.melriro.mobile.android.portal.device.DeviceService
import com.melriro.mobile.android.portal.device.DeviceService.ActivationMode
import com.melriro.mobile.android.portal.discount.DiscountService
import com.melriro.mobile.android.portal.discountmetadata.DiscountMetadataService
import com.melriro.mobile.android.portal.drivingsummary.DriverDetection
import com.melriro.mobile.android.portal.drivingsummary.DrivingSummaryService
import com.melriro.mobile.android.portal.invitation.Invitation
import com.melriro.mobile.android.portal.invitation.InvitationService
import com.melriro.mobile.android.portal.leaderboard.LeaderboardService
import com.melriro.mobile.android.portal.legaldocument.EULAService
import com.melriro.mobile.android.portal.location.LocationService
import com.melriro.mobile.android.portal.pushNotifications.PushNotificationService
import com.melriro.mobile.android.portal.reward.RewardsService
import com.melriro.mobile.android.portal.scoring.ScoringService
import com.melriro.mobile.android.portal.subscription.SubscriptionsService
import com.melriro.mobile.android.portal.trip.Event
import com.melriro.mobile.android.portal.trip.TransportMode
import com.melriro.mobile.android.portal.trip.Trip
import com.melriro.mobile.android.portal.trip.TripScores
import com.melriro.mobile.android.portal.trip.TripService
import com.melriro.mobile.android.portal.user.ActivationService
import com.melriro.mobile.android.portal.user.User
import com.melriro.mobile.android.portal.user.UserService
import com.melriro.mobile.android.portal.vehicle.VehicleService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.await
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToLong

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class PortalServicesTest : PortalTest() {
    private val may1 = 1714564800000L // 2024-05-01T12:00Z
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L
    /**
     * These are getters, not stored values, so every use builds a new service.
     */
    private val users get() = UserService(identity)
    private val trips get() = TripService(identity)
    private val invitations get() = InvitationService(identity)

    @Test fun activation() { // J6
        assertEquals("U1", ok { ActivationService(identity).activate("act-1", "1234", "sam@example.com", it) }.id)
        // The @ in the email is percent-encoded, displayName repeats the email, and accountId
        // carries the identity's external ID.
        assertEquals("POST ${B}activation?activationId=act-1&activationCode=1234&email=sam%40example.com&accountId=ext-1" +
            "&displayName=sam%40example.com&phoneIdentifier=$dev", sent().single())
        // Activation is the only request made, and it carries no authorization header, so it needs
        // no identity lookup or token.
        assertFalse(last().contains("authorization"))
    }

    @Test fun userFetch() { // J7
        // Requesting associated users adds expand=associatedUsers and fills in associatedUsers.
        val sam = ok { users.fetch(expansions = setOf(UserService.Expansion.ASSOCIATED_USERS), callback = it) }
        // dateOfBirth holds only a year and a month.
        assertEquals(listOf("U1", "Sam", "Sam", "Lee", "K1A 0B1", User.DriverType.COMMUTER, DateComponents(1990, 5)),
            listOf(sam.id, sam.displayName, sam.firstName, sam.lastName, sam.postalCode, sam.driverType, sam.dateOfBirth))
        assertTrue(sam.gender is User.Gender.Female)
        assertEquals(listOf("U2"), sam.associatedUsers!!.map { it.id })
        // A user ID can be passed to fetch someone other than the identity's own user.
        assertEquals("Alex", ok { users.fetch("U2", callback = it) }.firstName)
        // The identity lookup happens once for both fetches.
        assertEquals(listOf("GET ${B}identity", "GET ${B}users/U1?expand=associatedUsers", "GET ${B}users/U2"), sent())
    }

    @Test fun userUpdate() { // J8
        val u = ok { users.update(displayName = "Sammy", avatar = "http://127.0.0.1/b.png", firstName = "Samantha", lastName = "Li",
            postalCode = "K2P 1L4", gender = User.Gender.Male(), dateOfBirth = DateComponents(1991, 6), shareUserProfile = true,
            driverType = User.DriverType.PROFESSIONAL_DRIVER, callback = it) }
        assertEquals(listOf("Sammy", "http://127.0.0.1/b.png", "Samantha", "Li", "K2P 1L4", DateComponents(1991, 6), true, User.DriverType.PROFESSIONAL_DRIVER),
            listOf(u.displayName, u.avatar.toString(), u.firstName, u.lastName, u.postalCode, u.dateOfBirth, u.shareUserProfile, u.driverType))
        assertTrue(u.gender is User.Gender.Male)
        assertEquals("POST ${B}users/U1", sent().last())
        // The update is sent as multipart form data, with the postal code field named postalcode
        // and the date of birth written as year and month.
        assertTrue(last().contains("multipart/form-data; boundary=") && last().contains("name=\"postalcode\"") && last().contains("1991-06"))
    }

    @Test fun userAddressUpdate() { // J9
        val u = ok { users.updateAddress("Ottawa", "Ontario", "ON", "K1A 0B2", "Canada", "CA", "1 Main St", callback = it) }
        // Every address argument comes back in the updated user, in the order the method takes
        // them.
        assertEquals(listOf("Ottawa", "Ontario", "ON", "K1A 0B2", "Canada", "CA", "1 Main St"),
            listOf(u.city, u.subdivision, u.subdivisionCode, u.postalCode, u.country, u.countryCode, u.formattedAddress))
    }

    @Test fun deviceActivation() { // J10
        val devices = DeviceService(identity)
        // Each activation mode maps to its own action value on the same device path, ending with
        // deactivate.
        assertTrue(ok { devices.activate(ActivationMode.ACTIVATE, it) }.dataCollectionIsActive)
        // The fetched device carries the test's device identifier, the same one used in the paths.
        assertEquals(dev, ok { devices.fetch(it) }.identifier)
        assertTrue(ok { devices.activate(ActivationMode.ACTIVATE_LIMIT_ONE, it) }.dataCollectionIsActive)
        assertTrue(ok { devices.activate(ActivationMode.ACTIVATE_ONLY_IF_NO_ACTIVE_DEVICE, it) }.dataCollectionIsActive)
        assertFalse(ok { devices.deactivate(it) }.dataCollectionIsActive)
        // All device actions share one path built from the user and the device identifier.
        val d = "${B}users/U1/devices/$dev"
        assertEquals(listOf("POST $d?action=activate", "GET $d", "POST $d?action=activateLimitOne",
            "POST $d?action=activateOnlyIfNoActiveDevice", "POST $d?action=deactivate"), sent().drop(1))
    }

    @Test fun pushToken() { // J11
        ok { DeviceService(identity).activate(ActivationMode.ACTIVATE, it) }
        val device = ok { PushNotificationService(identity).setToken("tok-1", it) }
        // Setting a token also turns push notifications on.
        assertEquals("tok-1" to true, device.pushNotificationToken to device.pushNotificationsAreEnabled)
        // The push token goes on the device path as deviceToken, together with a fixed appId of 2.
        assertEquals("POST ${B}users/U1/devices/$dev?deviceToken=tok-1&appId=2", sent().last())
    }

    @Test fun vehicles() { // J12
        val vehicles = VehicleService(identity)
        // fetchVehicle yields a nullable vehicle, hence the !!.
        val v = ok { vehicles.fetchVehicle("V1", it) }!!
        assertEquals(listOf("V1", "Honda", "Civic", 2020, "1HGCM82633A004352", Date(1704067200000), listOf("U1"), listOf("U2")),
            listOf(v.vehicleId, v.make, v.model, v.year, v.vin, v.enrollmentDate, v.getOwnerIds(), v.getOperatorIds()))
        // Expansions are sent as repeated expand parameters, in the order given.
        ok { vehicles.fetchVehicle("V1", setOf(VehicleService.Expansion.USERS_BY_ROLE, VehicleService.Expansion.DEVICES, VehicleService.Expansion.HEALTH), it) }
        assertEquals(listOf("V1"), ok { vehicles.fetchVehicles(callback = it) }.map { it.vehicleId })
        // Even without explicit expansions, vehicles are requested with expand=usersByRole.
        assertEquals(listOf("GET ${B}users/U1/vehicles/V1?expand=usersByRole", "GET ${B}users/U1/vehicles/V1?expand=usersByRole&expand=devices&expand=health",
            "GET ${B}users/U1/vehicles?expand=usersByRole"), sent().drop(1))
    }

    @Test fun tripWithExpansions() { // J13
        val t = ok { trips.fetch("T1", setOf(TripService.Expansion.EVENTS, TripService.Expansion.SCORES, TripService.Expansion.GEOMETRY, TripService.Expansion.USER), it) }
        // GEOMETRY is requested as expand=points.
        assertEquals("GET ${B}trips/T1?expand=events&expand=scores&expand=points&expand=user", sent().last())
        assertEquals(listOf("T1", Trip.Status.COMPLETE, TransportMode.DRIVER, Trip.Purpose.PERSONAL, 12500.0, 10.0, 20.0, 1250, Date(may1), "U1", "V1"),
            listOf(t.id, t.status, t.transportMode, t.purpose, t.distance, t.averageSpeed, t.maximumSpeed, t.duration, t.dateStarted, t.user?.id, t.vehicleId))
        // Events are grouped by type, and braking holds exactly one event.
        val braking = t.events!![Event.CoreEventType.BRAKING]!!.single()
        assertEquals(listOf(Event.Severity.HIGH, 15.0, 45.4215), listOf(braking.severity, braking.speed, braking.latitude))
        assertEquals(87.5 to 80.0, t.scores!!.overall to t.scores!!.subScores[TripScores.CoreSubScoreType.BRAKING])
        // Geometry points are compared at six decimal places after rounding.
        assertEquals(listOf(45421500L to -75697200L, 45425000L to -75690000L), t.geometry!!.map { (it.latitude * 1e6).roundToLong() to (it.longitude * 1e6).roundToLong() })
        // writeObject throws if the trip, with its events, scores and geometry, is not
        // serializable.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(t) // 14
    }

    @Test fun tripListAndLast() { // J14
        val utc = TimeZone.getTimeZone("UTC")
        // In UTC, may1 minus half a day is 2024-05-01 00:00 and may1 plus a day is 2024-05-02
        // 12:00, so the dates sent are 2024-05-01 and 2024-05-02.
        val inRange = ok { trips.fetch(filters = setOf(TripService.Filter.CURSOR(10, 0), TripService.Filter.DATE(Date(may1 - day / 2), Date(may1 + day), utc)), callback = it) }
        assertEquals(listOf("T1"), inRange.map { it.id })
        // The last trip is fetched as a page of one at offset 0 and comes back as a list.
        assertEquals(listOf("T2"), ok { trips.fetchLastTrip(it) }.map { it.id })
        assertEquals(listOf("GET ${B}users/U1/trips?limit=10&offset=0&startDate=2024-05-01&endDate=2024-05-02",
            "GET ${B}users/U1/trips?limit=1&offset=0"), sent().drop(1))
    }

    @Test fun logbook() { // J15
        // The logbook lists both trips, T2 first, from its own path with no paging parameters.
        assertEquals(listOf("T2", "T1"), ok { trips.fetchAll(callback = it) }.map { it.id })
        assertEquals("GET ${B}users/U1/logbook/trips", sent().last())
    }

    @Test fun tripsByVehicle() { // J16
        assertEquals(listOf("T2", "T1"), ok { trips.fetchTripsByVehicle("V1", 5, true, it) }.map { it.id })
        // With a limit of 1, only the first of the two trips is returned.
        assertEquals(listOf("T2"), ok { trips.fetchTripsByVehicle("V1", 1, false, it) }.map { it.id })
        // The limit is passed through, and the boolean decides whether expand=scores is added.
        assertEquals(listOf("GET ${B}vehicles/V1/trips?limit=5&user=U1&expand=scores", "GET ${B}vehicles/V1/trips?limit=1&user=U1"), sent().drop(1))
    }

    @Test fun tripUpdate() { // J17
        val t1 = ok { trips.fetch("T1", callback = it) }
        // The new mode is written as CAR_PASSENGER in the query.
        val updated = ok { trips.updateTrip(t1, TransportMode.PASSENGER, Trip.Purpose.BUSINESS, it) }
        assertEquals(TransportMode.PASSENGER to Trip.Purpose.BUSINESS, updated.transportMode to updated.purpose)
        assertEquals("POST ${B}trips/T1?transportMode=CAR_PASSENGER&purpose=BUSINESS", sent().last())
        // An update with neither transport mode nor purpose fails with MALFORMED_REQUEST before
        // any request is sent.
        assertSame(NetworkException.MALFORMED_REQUEST, await { trips.updateTrip(t1, callback = it) }.throwable)
        assertEquals(listOf<String>(), sent())
    }

    @Test fun averageScores() { // J18
        val a = ok { ScoringService(identity).fetchLast7DaysAverageScores(it) }
        // The dates depend on today, so only their shape is checked; the period type is always
        // CUSTOM.
        assertTrue(sent().last().matches(Regex("GET ${B}users/U1/averageScores\\?startDate=\\d{4}-\\d\\d-\\d\\d&endDate=\\d{4}-\\d\\d-\\d\\d&reportingPeriodType=CUSTOM")))
        val c = a.tripScoringAverage.componentScore
        // Component scores come from tripScoringAverage, whose date is may1 and whose tracking
        // type is MOBILE.
        assertEquals(listOf(95.0, 60.0, 82.5, may1, "MOBILE", 90.0, 70.0, 80.0, 85.0, 75.0, 88.0, 78.0, 92.0),
            listOf(a.highestScore, a.lowestScore, a.averageScore, a.tripScoringAverage.date, a.tripScoringAverage.trackingType,
                c.speeding, c.mileage, c.braking, c.cornering, c.payd, c.overSpeeding, c.acceleration, c.distractedDriving))
    }

    @Test fun dailyScores() { // J19
        val a = ok { ScoringService(identity).fetchLast7DaysDailyScores(it) }
        // Daily scores use the statisticScores path with no period type.
        assertTrue(sent().last().matches(Regex("GET ${B}users/U1/statisticScores\\?startDate=[-\\d]{10}&endDate=[-\\d]{10}")))
        val d = a.dailyScores.single()
        assertEquals(listOf(95.0, 82.5, 88.0, 82.5, 3600L, may1, 90.0, 80.0, 86.0, 92.0, 89.0, 95.0, 70.0, 75.0),
            listOf(a.highestScore, a.averageScore, d.score, d.averageScore, d.secondsOfDriving, d.date, d.acceleration.score, d.braking.score,
                d.cornering.score, d.speed.score, d.overSpeed.score, d.distracted.score, d.mileage.score, d.payd.score))
    }

    @Test fun drivingSummary() { // J20
        // The filter takes millisecond bounds, and the dates sent are checked only for their
        // shape.
        val s = ok { DrivingSummaryService(identity).fetch(setOf(DrivingSummaryService.Filter.Date(may1, may1 + day)), setOf(DrivingSummaryService.Expansion.DRIVER_DETECTION), it) }
        // DRIVER_DETECTION is sent as expand=userTrainingStatus, ahead of the date range.
        assertTrue(sent().last().matches(Regex("GET ${B}users/U1/drivingSummary\\?expand=userTrainingStatus&startDate=[-\\d]{10}&endDate=[-\\d]{10}")))
        assertEquals(listOf(120500.0, 12, 10.0, 15.0, 85.0, DriverDetection.Status.IN_TRAINING, Date(may1)),
            listOf(s.distanceDriven, s.numberOfTrips, s.currentDiscount, s.projectedDiscount, s.overallScore, s.driverDetection?.status, s.dateAssessmentStarted))
    }

    @Test fun drivingSummaryV3Aggregate() { // J21
        val a = ok { DrivingSummaryService(identity).fetchDrivingSummaryAggregate(setOf(DrivingSummaryService.Filter.Date(may1, may1 + day)), callback = it) }
        // This aggregate goes through the v3 base path, which starts with its own identity lookup.
        assertEquals(listOf("GET /ipaid/api/v3/sdk/identity"), sent().take(1))
        val d = a.discount!!
        // The discount's userId and id are read as Long.
        assertEquals(listOf(1001L, 42L, 120500.0), listOf(d.userId, d.id, d.distanceDriven))
        val s = a.summaries!!.single()
        // Each summary splits driving time into idling and in-motion seconds, which add up to
        // secondsOfDriving here: 600 + 4800 = 5400.
        assertEquals(listOf(Date(may1), Date(may1 + day), 5400L, 600L, 4800L, 60250.0, 4.5, 45.0, 6),
            listOf(s.startDate, s.endDate, s.secondsOfDriving, s.secondsOfIdling, s.secondsInMotion, s.distanceDriven, s.litresOfFuel, s.averageKilometerPerHour, s.numberOfTrips))
    }

    @Test fun discount() { // J22
        val d = ok { DiscountService(identity).fetchDiscount(setOf(DiscountService.Expansion.SCORES), it) }
        assertEquals("GET ${B}users/U1/discount?expand=scores", sent().last())
        // All six discount figures are Doubles.
        assertEquals(listOf(10.0, 12.5, 5.0, 25.0, 8.0, 20.0), listOf(d.currentDiscount, d.projectedDiscount, d.discountRangeMin,
            d.discountRangeMax, d.projectedDiscountMinimum, d.projectedDiscountMaximum))
    }

    @Test fun discountMetadata() { // J23
        val service = DiscountMetadataService(identity)
        val m = ok { service.fetch(it) }
        assertEquals(500000.0, m.minimumDistance, 0.0)
        val mappings = ok { service.fetchMapping(it) }
        // Each mapping gives a score range and the discount that goes with it.
        assertEquals(listOf(Triple(0.0, 60.0, 0.0), Triple(60.0, 80.0, 10.0), Triple(80.0, 100.0, 20.0)),
            mappings.map { Triple(it.scoreRange.lower, it.scoreRange.upper, it.associatedDiscount) })
        // The mapping is read from the discountMetadata path.
        assertEquals("GET ${B}discountMetadata", sent().last())
    }

    @Test fun leaderboard() { // J24, J25
        val boards = LeaderboardService(identity)
        val filters = setOf(LeaderboardService.Filter.Age(18..25), LeaderboardService.Filter.Gender(User.Gender.Female()), LeaderboardService.Filter.PostalCode("K1A"))
        val b = ok { boards.fetch(DateComponents(2024, 5, 1), filters, it) }
        // The age range becomes age_lower and age_upper, gender is written in lower case, and the
        // postal code is sent as location.
        assertEquals("GET ${B}leaderboards?userId=U1&localDate=2024-05-01&age_lower=18&age_upper=25&gender=female&location=K1A", sent().last())
        assertEquals(listOf(false, true, false), listOf(b.isOptedIn, b.isInLeaderboard, b.isInTop))
        // Entries keep their rank order, each with its position, points, entry ID and user.
        assertEquals(listOf(listOf(1, 950, "L1", "U2"), listOf(2, 900, "L2", "U1")), b.entries.map { listOf(it.position, it.points, it.id, it.user?.id) })
        // Opting in yields Unit, and the opted-in state shows in the next fetch until the user
        // opts out.
        assertEquals(Unit, ok<Unit> { boards.optIn(it) })
        assertEquals(true, ok { boards.fetch(callback = it) }.isOptedIn)
        ok { boards.optOut(it) }
        assertEquals(false, ok { boards.fetch(callback = it) }.isOptedIn)
        // Opt-in and opt-out are POSTs that differ only in the action value.
        assertEquals(listOf("POST ${B}leaderboards?userId=U1&action=optin", "POST ${B}leaderboards?userId=U1&action=optout"), sent().filter { it.startsWith("POST") })
    }

    @Test fun alertSettings() { // J26
        val service = AlertService(identity)
        val me = Alert.SelfAlert("U1")
        val sent = listOf(Alert.Acceleration(me, Alert.Severity.HIGH), Alert.Speeding(me, 120), Alert.LateNight(me, true, 2200, 600),
            Alert.Geofence(me, true), Alert.Distracted(Alert.VehicleAlert("V1"), 50))
        // registerAlert returns the very alert instance it was given.
        sent.forEach { a -> assertSame(a, ok<Alert> { service.registerAlert(a, it) }) }
        // Alerts for the self target are sent as targetType=user; HIGH acceleration becomes 3, and
        // late night sends its enable flag together with start and end times.
        val q = "POST ${B}users/U1/settings/?targetId=U1&targetType=user&"
        assertEquals(listOf("${q}eventAlertAcceleration=3", "${q}thresholdAlertSpeeding=120",
            "${q}enableLateNightDrivingAlert=true&lateNightDrivingAlertStart=2200&lateNightDrivingAlertEnd=600", "${q}enableGeofenceAlert=true",
            "POST ${B}users/U1/settings/?targetId=V1&targetType=vehicle&scoringAlertDistractedDriving=50"), sent().drop(1))
        val got = ok { service.fetchAlerts(me, it) }
        // Fetching for the self target queries only user U1's settings, so the vehicle alert
        // registered above is not among the four results.
        assertEquals("GET ${B}users/U1/settings/?targetId=U1&targetType=user", sent().last())
        assertEquals(Alert.Severity.HIGH, (got[0] as Alert.Acceleration).severity)
        assertEquals(120, (got[1] as Alert.Speeding).speedThreshold)
        val night = got[2] as Alert.LateNight
        // Late-night start and end come back as the same hhmm integers that were sent.
        assertEquals(listOf(true, 2200, 600), listOf(night.isEnabled, night.startHhmm, night.endHhmm))
        assertTrue((got[3] as Alert.Geofence).enable)
        assertEquals(4, got.size)
    }

    @Test fun localizedContent() { // J27
        val content = ContentService(identity)
        assertEquals("Politique de confidentialité", ok { content.fetch(Key.PrivacyPolicyPageTitle, "fr-CA", it) }.body)
        // The language tag is sent as an accept-language header.
        assertTrue(last().startsWith("GET ${B}system/i18nContent/privacyPolicy.page.title") && last().contains("accept-language=fr-CA"))
        // The Context overload takes the language from the application, which is en-US in this
        // environment.
        assertEquals("Write to us", ok { content.fetch(Key.ContactUs, RuntimeEnvironment.getApplication(), it) }.body)
        assertTrue(last().contains("accept-language=en-US"))
    }

    @Test fun sendAndListInvitations() { // J28, J29
        // The vehicle invitation returns a list of one, with the invitee resolved as U2 and the
        // sender as U1.
        val v = ok { invitations.sendVehicleInvitation("U1", "V1", "Alex", "Sample", null, "alex@example.com", it) }.single()
        assertEquals(listOf(Invitation.Status.PENDING, "V1", "U2", "U1"), listOf(v.status, v.vehicle?.vehicleId, v.secondaryDriver?.userId, v.primaryDriver?.userId))
        assertEquals("POST ${B}invitations", sent().last())
        // The invitation is sent as a JSON body with the vehicle ID as a single string, along with
        // an x-requested-with header.
        assertTrue(last().endsWith("{\"fromUserId\":\"U1\",\"invitationType\":\"VEHICLE\",\"toUserFirstName\":\"Alex\",\"toUserLastName\":\"Sample\"," +
            "\"toUserEmail\":\"alex@example.com\",\"vehicleIds\":\"V1\"}") && last().contains("x-requested-with=XMLHttpRequest"))
        val a = ok { invitations.sendAccountInvitation("U1", "A1", "Kim", "Park", null, "kim@example.com", it) }.single()
        assertEquals("A1" to null, a.account?.accountId to a.vehicle)
        // An account invitation carries the account ID as fromAccountIds and leaves vehicle null.
        assertTrue(last().contains("\"fromAccountIds\":\"A1\""))
        val listed = ok { invitations.fetchInvitations("U1", it) }
        assertEquals("GET ${B}users/U1/invitations", sent().last())
        val i1 = listed.first { it.invitationId == "I1" }
        assertEquals(listOf(Invitation.Status.PENDING, "Sam", "Alex", "V1", may1, may1), listOf(i1.status, i1.primaryDriver?.firstName,
            i1.secondaryDriver?.firstName, i1.vehicle?.vehicleId, i1.creationTimestamp, i1.lastUpdatedTimestamp))
        // Three invitations are listed after the two sends.
        assertEquals(3, listed.size)
    }

    @Test fun respondToInvitations() { // J30
        // single() requires the seeded list to hold exactly one invitation for this test.
        val i1 = ok { invitations.fetchInvitations("U1", it) }.single()
        listOf(Triple(Invitation.Response.ACCEPT, "accept", Invitation.Status.ACCEPTED), Triple(Invitation.Response.DECLINE, "decline", Invitation.Status.DECLINED),
            Triple(Invitation.Response.ACK_ACCEPT, "accept_acknowledged", Invitation.Status.ACCEPTED_ACKNOWLEDGED),
            Triple(Invitation.Response.ACK_DECLINE, "decline_acknowledged", Invitation.Status.DECLINED_ACKNOWLEDGED)).forEach { (response, action, status) ->
            assertEquals(status, ok { invitations.respondInvitation(i1, response, it) }.status)
            // Responses go to the invitee's path, here U2, with the action name and the invitation
            // type.
            assertEquals("POST ${B}users/U2/invitations/I1?action=$action&InvitationType=VEHICLE", sent().last())
        }
    }

    @Test fun cancelInvitationAndRemoveDrivers() { // J31, J32
        val i1 = ok { invitations.fetchInvitations("U1", it) }.single()
        // Cancelling succeeds with a null value and no throwable.
        assertEquals(null, await<Any> { invitations.cancelInvitation(i1, it) }.also { assertEquals(null, it.throwable) }.value)
        // After cancelling, the user has no invitations left.
        assertEquals(listOf<Invitation>(), ok<List<Invitation>> { invitations.fetchInvitations("U1", it) })
        await<Any> { invitations.removeDriverFromVehicle("U2", "V1", it) }.also { assertEquals(null, it.throwable) }
        await<Any> { invitations.removeDriverFromAccount("U2", "A1", it) }.also { assertEquals(null, it.throwable) }
        // drop(2) skips the identity lookup and the first invitations fetch.
        assertEquals(listOf("DELETE ${B}users/U1/invitations/I1", "GET ${B}users/U1/invitations", "DELETE ${B}users/U2/vehicles/V1",
            "DELETE ${B}users/U2/accounts/A1"), sent().drop(2))
        // A null operator list counts as empty, so the check passes whether the list was cleared
        // or left out.
        assertEquals(listOf<String>(), ok { VehicleService(identity).fetchVehicle("V1", it) }!!.getOperatorIds() ?: listOf<String>())
        // Removing the driver from the account leaves that user with no accountId.
        assertEquals(null, ok { users.fetch("U2", callback = it) }.accountId)
    }

    @Test fun eulaConsent() { // J33
        // Consent is passed as the string true and sent as acceptedTerms.
        assertEquals(Unit, ok<Unit> { EULAService(identity).submitEULAConsent("true", it) })
        assertEquals("POST ${B}users/U1/eula?acceptedTerms=true", sent().last())
        val u = ok { users.fetch(callback = it) }
        // The next user fetch shows the consent along with a date for it.
        assertEquals(true, u.acceptedTerms)
        assertNotNull(u.acceptedTermsDate)
    }

    @Test fun lastKnownLocation() { // J34
        val l = ok { LocationService(identity).fetchLastKnownLocation(it) }
        assertEquals(listOf(45.4215, -75.6972, Date(1714566050000)), listOf(l.latitude, l.longitude, l.date))
        assertEquals("GET ${B}users/U1/lastKnownLocation", sent().last())
    }

    @Test fun rewardsToken() { // J35
        assertEquals("rwd-token-123", ok { RewardsService(identity).fetchToken(it) }.token)
        assertEquals("GET ${B}jwtgenerator", sent().last())
    }

    @Test fun subscriptions() { // J36
        // single() requires exactly one subscription to be returned.
        val s = ok { SubscriptionsService(identity).fetch(it) }.single()
        assertEquals(listOf(7, "TRIAL", may1, 1717243200000, 2678400000, 1209600000L, 1715774400000),
            listOf(s.id, s.type, s.startTimestamp, s.endTimestamp, s.subscriptionLengthMillis, s.trialLengthMillis, s.trialEndTimestamp))
        assertEquals("GET ${B}users/U1/subscriptions", sent().last())
    }
}
