/*
 * Holds one vehicle record read from a key-value map, or from a JSON string first turned into a
 * map. Each property is read once from its key at construction and can only be changed inside the
 * class. The init block fills usersByRole from the nested usersByRole entry, with parseUsers
 * reducing each role's entries to user ids for getOwnerIds and getOperatorIds. compareTo, equals
 * and hashCode use vehicleId alone.
 */
package com.melriro.mobile.android.portal.vehicle

import com.google.gson.GsonBuilder
import com.melriro.mobile.android.common.toMap
import com.melriro.mobile.android.portal.serializer.DateTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class Vehicle (map: Map<String, Any?>) : Comparable<Vehicle> {
    @SerializerProperty(value="vehicleId", required=true)
    var vehicleId: String? = map["vehicleId"] as String
        private set

    @SerializerProperty("make") var make: String? = map["make"] as? String
        private set
    @SerializerProperty("model") var model: String? = map["model"] as? String
        private set
    @SerializerProperty("nickName") var nickName: String? = map["nickName"] as? String
        private set

    /**
     * A number that is not an Int, such as a Long, yields null.
     */
    @SerializerProperty("year") var year: Int? = map["year"] as? Int
        private set

    @SerializerProperty("plate") var plate: String? = map["plate"] as? String
        private set
    @SerializerProperty("avatar") var avatar: String? = map["avatar"] as? String
        private set
    @SerializerProperty("accountId") var accountId: String? = map["accountId"] as? String
        private set
    @SerializerProperty("accountNumber") var accountNumber: String? = map["accountNumber"] as? String
        private set

    @SerializerProperty("extraAccountId") var extraAccountId: String? = map["extraAccountId"] as? String
        private set
    @SerializerProperty("extraAccountNumber") var extraAccountNumber: String? = map["extraAccountNumber"] as? String
        private set

    @SerializerProperty("vin") var vin: String? = map["vin"] as? String
        private set

    @SerializerProperty("enrollmentDate") var enrollmentDate: Date? = DateTransformer().transformFromJSON(map["enrollmentDate"]) as? Date
        private set

    @SerializerProperty("timeZoneName") var timeZoneName: String? = map["timeZoneName"] as? String
        private set
    @SerializerProperty("timeZoneOffset") var timeZoneOffset: String? = map["timeZoneOffset"] as? String
        private set

    /**
     * Unlike the soft casts, as Boolean? throws when the key holds a non-Boolean value, while a
     * missing key gives null.
     */
    @SerializerProperty("backgroundImageEnabled") var backgroundImageEnabled: Boolean? = map["backgroundImageEnabled"] as Boolean?
        private set
    @SerializerProperty("requireOdometerSnapshot") var requireOdometerSnapshot: Boolean? = map["requireOdometerSnapshot"] as Boolean?
        private set

    @SerializerProperty("guestUserId") var guestUserId: String? = map["guestUserId"] as? String
        private set

    enum class UserRole { OWNER, OPERATOR }
    /**
     * This is declared above the init block so it already exists when that block writes to it,
     * because initializers and init blocks run in source order.
     */
    val usersByRole: MutableMap<UserRole, List<String>> = LinkedHashMap()

    /**
     * Returns null when the source map had no entries for the role.
     */
    fun getOwnerIds(): List<String>? { return usersByRole[UserRole.OWNER] }
    fun getOperatorIds(): List<String>? { return usersByRole[UserRole.OPERATOR] }

    @Throws(JSONException::class)
    constructor(json: String) : this(JSONObject(json).toMap())

    /**
     * Collects each entry's userId, so [{userId: a}, {userId: b}] gives [a, b]. Null or empty
     * input gives null, and an entry without a String userId throws.
     */
    private fun parseUsers(users: List<Map<String, Any?>>?): List<String>? {
        users?.let {
            val ids = ArrayList<String>()
            for (user in it) {
                ids.add(user["userId"] as String)
            }
            if (ids.isNotEmpty()) {
                return ids
            }
        }

        return null
    }

    init {
        // The nested value may be a plain map or a JSONObject, and any other type leaves
        // usersByRole empty.
        map["usersByRole"]?.let{ usersByRole ->
            val usersMap = when (usersByRole) {
                is Map<*, *> -> usersByRole as Map<String, Any?>
                is JSONObject -> usersByRole.toMap()
                else -> null
            }
            usersMap?.let {
                this.parseUsers(it["OWNER"] as List<Map<String, Any?>>?)?.let {
                    this.usersByRole[UserRole.OWNER] = it
                }

                this.parseUsers(it["OPERATOR"] as List<Map<String, Any?>>?)?.let {
                    this.usersByRole[UserRole.OPERATOR] = it
                }
            }
        }
    }

    override fun compareTo(other: Vehicle): Int {
        // When this vehicleId is null, the result is -1. When only the other's is null, it is
        // compared as an empty string, so A against it is positive.
        return vehicleId?.compareTo(other.vehicleId ?: "") ?: -1
    }

    override fun equals(other: Any?): Boolean {
        // The comparison is case-sensitive, and two null ids count as equal, which matches
        // hashCode giving 0 for null.
        return other is Vehicle && vehicleId.equals(other.vehicleId, false)
    }

    override fun hashCode(): Int = vehicleId.hashCode()

    override fun toString(): String {
        // Gson builds pretty-printed JSON from the object's fields.
        return GsonBuilder().setPrettyPrinting().create().toJson(this).toString()
    }
}
