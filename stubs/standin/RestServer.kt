/*
 * Stand-in for the portal REST API (<base>/ipaid/api[/<version>]/sdk/...) and the mobile gateway
 * (heartbeat GET on the gateway's base URL; trip uploads POSTed to trips/<name> under it, kept and
 * served back raw on GET). A loopback HTTP server (nanohttpd) on rest.listen of
 * the settings file (stubs/standin.properties), seeded from a JSON data file. It keeps what is
 * posted in memory and answers with what it holds; the caller is the user whose
 * externalReferenceId is the bearer token's sub. Signatures are not verified. It sends its own
 * Date header (real clock + rest.clockSkewSeconds), from which the client learns its time offset.
 * To serve another path, add a line to `routes`.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Method.DELETE
import fi.iki.elonen.NanoHTTPD.Method.GET
import fi.iki.elonen.NanoHTTPD.Method.POST
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import java.util.UUID

class RestServer(settings: Properties, seed: File) {

    private val address = socketAddress(settings.getProperty("rest.listen"))
    private val skewMillis = settings.getProperty("rest.clockSkewSeconds", "0").trim().toLong() * 1000
    private val lock = Any()
    private val state: JsonObject = JsonParser.parseString(seed.readText()).asJsonObject
    private val received = mutableListOf<String>()
    private val http = object : NanoHTTPD(address.hostString, address.port) {
        override fun serve(session: IHTTPSession): Response = handle(session)
    }

    /** One entry per request: method, path, query, headers, body. */
    val requests: List<String> get() = synchronized(lock) { received.toList() }

    val port: Int get() = http.listeningPort

    fun start() = http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)

    fun stop() = http.stop()

    /** A request as the routes see it: path below the portal base, `groups` = the path's ids. */
    private class Call(
        val path: String,
        val groups: List<String>,
        val query: List<Pair<String, String>>,
        val headers: Map<String, String>,
        val body: ByteArray,
        val claims: JsonObject?,
        val version: String? = null,
    ) {
        fun q(name: String): String? = query.firstOrNull { it.first == name }?.second
        fun all(name: String): List<String> = query.filter { it.first == name }.map { it.second }
        val sub: String? get() = claims?.get("sub")?.asString
    }

    private class HttpError(val status: Int) : Exception("HTTP $status")

    /** `pattern` is matched against the path below the portal base (or the whole path when `portal` is false). */
    private class Route(val method: NanoHTTPD.Method, pattern: String, val auth: Boolean, val portal: Boolean, val handler: (Call) -> Any?) {
        val regex = Regex(pattern)
    }

    private fun portal(method: NanoHTTPD.Method, pattern: String, auth: Boolean = true, handler: (Call) -> JsonElement?) =
        Route(method, pattern, auth, true, handler)

    private val routes: List<Route> = listOf(
        portal(GET, "identity") { c -> obj("userId" to callerOf(c)["userId"]) },
        portal(POST, "activation", auth = false) { c -> activate(c) },
        portal(GET, "users/([^/]+)") { c ->
            user(c.groups[0]).deepCopy().also { if ("associatedUsers" !in c.all("expand")) it.remove("associatedUsers") }
        },
        portal(POST, "users/([^/]+)") { c ->
            val user = user(c.groups[0])
            multipart(c).forEach { (key, value) -> user.add(if (key == "postalCode") "postalcode" else key, typed(key, value)) }
            user
        },
        portal(GET, "users/([^/]+)/devices/([^/]+)") { c -> device(c.groups[0], c.groups[1]) },
        portal(POST, "users/([^/]+)/devices/([^/]+)") { c -> updateDevice(c) },
        portal(GET, "users/([^/]+)/vehicles") { c -> array(vehiclesOf(user(c.groups[0])["userId"].asString)) },
        portal(GET, "users/([^/]+)/vehicles/([^/]+)") { c -> user(c.groups[0]); vehicle(c.groups[1]) },
        portal(DELETE, "users/([^/]+)/vehicles/([^/]+)") { c ->
            user(c.groups[0])
            vehicle(c.groups[1]).getAsJsonObject("usersByRole")?.entrySet()?.forEach { (_, users) ->
                users.asJsonArray.removeAll { it.asJsonObject["userId"]?.asString == c.groups[0] }
            }
            null
        },
        portal(GET, "trips/([^/]+)") { c -> trip(c.groups[0]) },
        portal(POST, "trips/([^/]+)") { c ->
            trip(c.groups[0]).also { trip -> listOf("transportMode", "purpose").forEach { k -> c.q(k)?.let { trip.addProperty(k, it) } } }
        },
        portal(GET, "users/([^/]+)/trips") { c -> array(tripsOf(c)) },
        portal(GET, "users/([^/]+)/logbook/trips") { c -> obj("items" to array(tripsOf(c).map { obj("trip" to it) })) },
        portal(GET, "vehicles/([^/]+)/trips") { c ->
            vehicle(c.groups[0])
            val user = c.q("user")
            val trips = list("trips").filter { it.path("vehicle", "vehicleId") == c.groups[0] && (user == null || it.path("user", "userId") == user) }
            array(newestFirst(trips).take(c.q("limit")?.toInt() ?: Int.MAX_VALUE))
        },
        portal(GET, "users/([^/]+)/settings/?") { c -> user(c.groups[0]); obj("settings" to settingsOf(c)) },
        portal(POST, "users/([^/]+)/settings/?") { c ->
            user(c.groups[0])
            val settings = settingsOf(c)
            c.query.filter { it.first != "targetId" && it.first != "targetType" }
                .forEach { (key, value) -> settings.add(key, obj("value" to typed(key, value))) }
            obj("settings" to settings)
        },
        portal(GET, "leaderboards") { c -> leaderboardOf(c.q("userId") ?: throw HttpError(400)) },
        portal(POST, "leaderboards") { c ->
            leaderboardOf(c.q("userId") ?: throw HttpError(400)).also { it.addProperty("optedIn", c.q("action") == "optin") }
        },
        portal(POST, "users/([^/]+)/eula") { c ->
            user(c.groups[0]).apply {
                add("acceptedTerms", typed("acceptedTerms", c.q("acceptedTerms") ?: "false"))
                addProperty("acceptedTermsDate", now())
            }
            JsonObject()
        },
        portal(GET, "users/([^/]+)/invitations") { c ->
            array(list("invitations").filter { c.groups[0] == it.path("fromUser", "userId") || c.groups[0] == it.path("toUser", "userId") })
        },
        portal(POST, "invitations") { c -> array(listOf(invite(c))) },
        portal(POST, "users/([^/]+)/invitations/([^/]+)") { c ->
            val invitation = invitation(c.groups[1]).takeIf { it.path("toUser", "userId") == c.groups[0] } ?: throw HttpError(404)
            val status = mapOf("accept" to "ACCEPTED", "decline" to "DECLINED",
                "accept_acknowledged" to "ACCEPTED_ACKNOWLEDGED", "decline_acknowledged" to "DECLINED_ACKNOWLEDGED")[c.q("action")]
                ?: throw HttpError(400)
            invitation.addProperty("status", status)
            invitation.addProperty("lastUpdatedTimestamp", now())
            invitation
        },
        portal(DELETE, "users/([^/]+)/invitations/([^/]+)") { c -> jsonArray("invitations").remove(invitation(c.groups[1])); null },
        portal(DELETE, "users/([^/]+)/accounts/([^/]+)") { c -> user(c.groups[0]).remove("account"); null },
        portal(GET, "users/([^/]+)/(averageScores|statisticScores|drivingSummary|discount|lastKnownLocation|subscriptions)") { c ->
            user(c.groups[0]); document(c)
        },
        portal(GET, "discountMetadata|system/i18nContent/.+|jwtgenerator") { c -> document(c) },
        // the gateway: a heartbeat on the SRV base URL
        Route(GET, "/", auth = true, portal = false) { c ->
            val heartbeat = obj("sub" to c.claims?.get("sub"), "iss" to c.claims?.get("iss"))
            listOf("deviceID", "userID", "diagnosis").forEach { h -> c.headers[h.lowercase()]?.let { heartbeat.addProperty(h, it) } }
            heartbeat.addProperty("receivedAt", now())
            jsonArray("heartbeats").add(heartbeat)
            heartbeat
        },
        // the gateway: trip uploads, raw bytes under the file name
        Route(POST, "/trips/([^/]+)", auth = true, portal = false) { c ->
            val upload = obj("name" to JsonPrimitive(c.groups[0]), "size" to JsonPrimitive(c.body.size), "sub" to c.claims?.get("sub"))
            c.headers["deviceid"]?.let { upload.addProperty("deviceID", it) }
            upload.addProperty("receivedAt", now())
            upload.addProperty("data", Base64.getEncoder().encodeToString(c.body))
            map("uploads").add(c.groups[0], upload)
            obj("name" to upload["name"], "size" to upload["size"])
        },
        Route(GET, "/trips/([^/]+)", auth = true, portal = false) { c ->
            val upload = map("uploads").getAsJsonObject(c.groups[0]) ?: throw HttpError(404)
            Base64.getDecoder().decode(upload["data"].asString)
        },
        Route(GET, "/_standin/state", auth = false, portal = false) { _ -> state },
    )

    // region request handling

    private fun handle(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val headers = session.headers // nanohttpd gives lower-case names
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        // The body is read by Content-Length alone, so one sent with chunked transfer encoding and
        // no length header is taken as empty here, whereas any HTTP/1.1 server, the real API's
        // included, must accept chunked bodies.
        val body = if (length > 0) session.inputStream.readNBytes(length) else ByteArray(0)
        val rawQuery = session.queryParameterString ?: ""
        val line = "${session.method} ${session.uri}${if (rawQuery.isEmpty()) "" else "?$rawQuery"}"
        println("RestServer: $line")
        val (status, reply) = synchronized(lock) {
            received.add("$line $headers ${String(body, Charsets.UTF_8)}")
            try {
                200 to dispatch(session.method, session.uri, rawQuery, headers, body)
            } catch (e: HttpError) {
                e.status to null
            }
        }
        val bytes = when {
            reply == null -> ByteArray(0)
            reply is ByteArray -> reply
            // a seeded document held as a JSON string is sent as its text
            reply is JsonPrimitive && reply.isString -> reply.asString.toByteArray()
            else -> Gson().toJson(reply).toByteArray()
        }
        val response = NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.lookup(status) ?: NanoHTTPD.Response.Status.BAD_REQUEST,
            if (reply is ByteArray) "application/octet-stream" else "application/json; charset=utf-8", ByteArrayInputStream(bytes), bytes.size.toLong())
        response.addHeader("Date", httpDate(now()))
        // nanohttpd 2.3.1 keeps the last query string on a kept-alive connection when the next
        // request has none: one request per connection.
        response.closeConnection(true)
        return response
    }

    private fun dispatch(method: NanoHTTPD.Method, uri: String, rawQuery: String, headers: Map<String, String>, body: ByteArray): Any? {
        val base = PORTAL_BASE.matchEntire(uri)?.groupValues
        val portalPath = base?.get(2)
        val matching = routes.mapNotNull { route ->
            val path = (if (route.portal) portalPath else uri) ?: return@mapNotNull null
            route.regex.matchEntire(path)?.let { Triple(route, path, it.groupValues.drop(1)) }
        }
        if (matching.isEmpty()) throw HttpError(404)
        val (route, path, groups) = matching.firstOrNull { it.first.method == method } ?: throw HttpError(405)
        val claims = if (route.auth) authenticate(headers["authorization"]) else null
        return route.handler(Call(path, groups, parseQuery(rawQuery), headers, body, claims, base?.get(1)?.ifEmpty { null }))
    }

    /** The token's claims, when it is a bearer JWT valid on this server's clock; else 401. */
    private fun authenticate(authorization: String?): JsonObject {
        val claims = try {
            val payload = authorization!!.removePrefix("Bearer ").split(".")[1]
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            throw HttpError(401)
        }
        val nbf = claims["nbf"]?.asLong ?: throw HttpError(401)
        val exp = claims["exp"]?.asLong ?: throw HttpError(401)
        val seconds = now() / 1000
        if (seconds < nbf - 10 || seconds > exp || claims["sub"] == null) throw HttpError(401)
        return claims
    }

    private fun parseQuery(raw: String): List<Pair<String, String>> = raw.split("&").filter { it.isNotEmpty() }.map {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    /** The parts of a `multipart/form-data` body, by name, as text. */
    private fun multipart(c: Call): List<Pair<String, String>> {
        val boundary = c.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw HttpError(400)
        val text = String(c.body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1) ?: return@mapNotNull null
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
            name to String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
    }

    // endregion

    // region state

    private fun now(): Long = System.currentTimeMillis() + skewMillis

    private fun jsonArray(key: String): JsonArray = state.getAsJsonArray(key) ?: JsonArray().also { state.add(key, it) }

    private fun list(key: String): List<JsonObject> = jsonArray(key).map { it.asJsonObject }

    private fun map(key: String): JsonObject = state.getAsJsonObject(key) ?: JsonObject().also { state.add(key, it) }

    private fun user(uid: String): JsonObject = list("users").firstOrNull { it["userId"]?.asString == uid } ?: throw HttpError(404)

    private fun callerOf(c: Call): JsonObject = list("users").firstOrNull { it["externalReferenceId"]?.asString == c.sub } ?: throw HttpError(404)

    private fun devicesOf(uid: String): JsonArray = map("devices").let { devices ->
        devices.getAsJsonArray(uid) ?: JsonArray().also { devices.add(uid, it) }
    }

    private fun device(uid: String, dev: String): JsonObject {
        user(uid)
        return devicesOf(uid).map { it.asJsonObject }.firstOrNull { it["identifier"]?.asString == dev } ?: throw HttpError(404)
    }

    private fun vehicle(vid: String): JsonObject = list("vehicles").firstOrNull { it["vehicleId"]?.asString == vid } ?: throw HttpError(404)

    private fun vehiclesOf(uid: String): List<JsonObject> = list("vehicles").filter { vehicle ->
        listOf("OWNER", "OPERATOR").any { role ->
            vehicle.getAsJsonObject("usersByRole")?.getAsJsonArray(role)?.any { it.asJsonObject["userId"]?.asString == uid } == true
        }
    }

    private fun trip(id: String): JsonObject = list("trips").firstOrNull { it["tripId"]?.asString == id } ?: throw HttpError(404)

    private fun newestFirst(trips: List<JsonObject>) = trips.sortedByDescending { it["tripStartTimestampUtc"]?.asLong ?: 0L }

    /** The user's trips, newest first, within startDate..endDate (UTC days), then offset and limit. */
    private fun tripsOf(c: Call): List<JsonObject> {
        val uid = user(c.groups[0])["userId"].asString
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val start = c.q("startDate")?.let { day.parse(it).time } ?: Long.MIN_VALUE
        val end = c.q("endDate")?.let { day.parse(it).time + 86_400_000 - 1 } ?: Long.MAX_VALUE
        return newestFirst(list("trips").filter { it.path("user", "userId") == uid })
            .filter { (it["tripStartTimestampUtc"]?.asLong ?: 0L) in start..end }
            .drop(c.q("offset")?.toInt() ?: 0)
            .take(c.q("limit")?.toInt() ?: Int.MAX_VALUE)
    }

    private fun settingsOf(c: Call): JsonObject = map("settings").let { all ->
        val key = "${c.q("targetType")}:${c.q("targetId")}"
        all.getAsJsonObject(key) ?: JsonObject().also { all.add(key, it) }
    }

    private fun leaderboardOf(uid: String): JsonObject = map("leaderboards").let { all ->
        all.getAsJsonObject(uid) ?: obj("optedIn" to JsonPrimitive(false)).also { all.add(uid, it) }
    }

    private fun invitation(id: String): JsonObject =
        list("invitations").firstOrNull { it["invitationId"]?.asString == id } ?: throw HttpError(404)

    /** The seeded document of a path; a versioned base (`v3`) looks for `v3/<path>` first. */
    private fun document(c: Call): JsonElement =
        map("documents").let { docs -> c.version?.let { docs["$it/${c.path}"] } ?: docs[c.path] } ?: throw HttpError(404)

    private fun activate(c: Call): JsonElement {
        val accountId = c.q("accountId") ?: throw HttpError(400)
        val user = list("users").firstOrNull { it["externalReferenceId"]?.asString == accountId } ?: JsonObject().also {
            it.addProperty("userId", UUID.randomUUID().toString())
            it.addProperty("externalReferenceId", accountId)
            c.q("email")?.let { email -> it.addProperty("email", email) }
            c.q("displayName")?.let { name -> it.addProperty("publicDisplayName", name) }
            jsonArray("users").add(it)
        }
        val uid = user["userId"].asString
        c.q("phoneIdentifier")?.let { dev ->
            if (devicesOf(uid).none { it.asJsonObject["identifier"]?.asString == dev }) devicesOf(uid).add(obj("identifier" to JsonPrimitive(dev)))
        }
        return obj("userId" to JsonPrimitive(uid))
    }

    private fun updateDevice(c: Call): JsonObject {
        val (uid, dev) = c.groups
        user(uid)
        val action = c.q("action")
        val device = if (action != null) {
            val devices = devicesOf(uid).map { it.asJsonObject }
            if (action == "activateOnlyIfNoActiveDevice" &&
                devices.any { it["identifier"]?.asString != dev && it["activeForDataCollection"]?.asBoolean == true }) throw HttpError(409)
            if (action == "activateLimitOne") devices.forEach { it.addProperty("activeForDataCollection", false) }
            (devices.firstOrNull { it["identifier"]?.asString == dev } ?: obj("identifier" to JsonPrimitive(dev)).also { devicesOf(uid).add(it) })
                .apply { addProperty("activeForDataCollection", action != "deactivate") }
        } else {
            device(uid, dev)
        }
        c.q("deviceToken")?.let {
            device.addProperty("pushNotificationToken", it)
            device.addProperty("enablePushNotifications", true)
        }
        return device
    }

    private fun invite(c: Call): JsonObject {
        val posted = try {
            JsonParser.parseString(String(c.body, Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            throw HttpError(400)
        }
        fun first(key: String): JsonElement? = posted[key]?.let { if (it.isJsonArray) it.asJsonArray.firstOrNull() else it }
        val invitation = posted.deepCopy()
        val now = JsonPrimitive(now())
        invitation.addProperty("invitationId", UUID.randomUUID().toString())
        invitation.addProperty("status", "PENDING")
        val from = posted["fromUserId"]?.asString?.let { uid -> list("users").firstOrNull { it["userId"]?.asString == uid } }
        invitation.add("fromUser", obj("userId" to posted["fromUserId"], "firstName" to from?.get("firstName"),
            "lastName" to from?.get("lastName"), "displayName" to from?.get("publicDisplayName")))
        val to = list("users").firstOrNull { posted["toUserEmail"] != null && it["email"] == posted["toUserEmail"] }
        invitation.add("toUser", obj("userId" to (to?.get("userId") ?: JsonPrimitive(UUID.randomUUID().toString())),
            "firstName" to posted["toUserFirstName"], "lastName" to posted["toUserLastName"]))
        first("vehicleIds")?.let { invitation.add("vehicle", obj("vehicleId" to it)) }
            ?: first("fromAccountIds")?.let { invitation.add("account", obj("acountId" to it)) }
        invitation.add("creationTimestamp", now)
        invitation.add("lastUpdatedTimestamp", now)
        jsonArray("invitations").add(invitation)
        return invitation
    }

    // endregion

    private companion object {
        val PORTAL_BASE = Regex("/ipaid/api/(?:([^/]+)/)?sdk/(.*)")

        /** Query and part values typed as the client's models read them; everything else is text. */
        val BOOLEANS = setOf("shareUserProfile", "activeForDataCollection", "enablePushNotifications", "acceptedTerms", "optedIn",
            "enableLateNightDrivingAlert", "enableGeofenceAlert")
        val INTEGERS = setOf("eventAlertAcceleration", "eventAlertBraking", "scoringAlertCornering", "scoringAlertDistractedDriving",
            "lateNightDrivingAlertStart", "lateNightDrivingAlertEnd")
        val DOUBLES = setOf("thresholdAlertSpeeding")

        fun typed(key: String, value: String): JsonPrimitive = when (key) {
            in BOOLEANS -> JsonPrimitive(value.toBoolean())
            in INTEGERS -> value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(value)
            in DOUBLES -> value.toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(value)
            else -> JsonPrimitive(value)
        }

        /** An object of the given members; null members are left out. */
        fun obj(vararg members: Pair<String, JsonElement?>) = JsonObject().apply {
            members.forEach { (key, value) -> if (value != null && !value.isJsonNull) add(key, value) }
        }

        fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

        /** The string at `a.b` of this object, or null. */
        fun JsonObject.path(a: String, b: String): String? =
            get(a)?.takeIf { it.isJsonObject }?.asJsonObject?.get(b)?.takeIf { it.isJsonPrimitive }?.asString

        fun httpDate(millis: Long): String =
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(millis))
    }
}

/** `RestServerKt <settings file> <seed JSON>`: serves until killed. */
fun main(args: Array<String>) {
    val server = RestServer(loadSettings(args[0]), File(args[1]))
    server.start()
    println("RestServer: listening on port ${server.port}")
    Thread.currentThread().join()
}
