/*
 * Turns an invitation record, given as a map or a JSON string, into a read-only object whose
 * properties are set once in the init block. Scalar fields are read with safe casts, so a missing
 * or mistyped value becomes null. Nested maps become UserInfo, AccountInfo and Vehicle objects.
 * The status text becomes a Status value, and any text it does not recognise becomes UNKNOWN.
 * toString pretty-prints the object through Gson.
 */
package com.melriro.mobile.android.portal.invitation

import com.google.gson.GsonBuilder
import com.melriro.mobile.android.common.toMap
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import com.melriro.mobile.android.portal.vehicle.Vehicle
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class Invitation(inputMap: Map<String, Any?>) : Serializable {
    /**
     * JSONObject throws JSONException when the text is not a valid JSON object; the parsed object
     * is flattened with toMap and then goes through the primary constructor.
     */
    @Throws(JSONException::class)
    constructor(inputJson: String) : this(JSONObject(inputJson).toMap())

    enum class Status {
        UNKNOWN,
        PENDING,
        DECLINED,
        ACCEPTED,
        ACCEPTED_ACKNOWLEDGED,
        DECLINED_ACKNOWLEDGED
    }

    @SerializerProperty("status")
    var status: Status
        private set

    @SerializerProperty("invitationId")
    var invitationId: String?
        private set

    @SerializerProperty("fromUser")
    var primaryDriver: UserInfo?
        private set

    @SerializerProperty("toUser")
    var secondaryDriver: UserInfo?
        private set

    @SerializerProperty("vehicle")
    var vehicle: Vehicle? = null
        private set

    @SerializerProperty("account")
    var account: AccountInfo? = null
        private set

    @SerializerProperty("leaderboardId")
    var leaderboardId: String? = null
        private set

    @SerializerProperty("creationTimestamp")
    var creationTimestamp: Long? = null
        private set

    @SerializerProperty("lastUpdatedTimestamp")
    var lastUpdatedTimestamp: Long? = null
        private set


    init {
        // This placeholder is always overwritten by the status mapping at the end of this block.
        status = Status.UNKNOWN
        invitationId = inputMap["invitationId"] as? String
        @Suppress("UNCHECKED_CAST")
        primaryDriver = UserInfo(inputMap["fromUser"] as Map<String, Any>)
        @Suppress("UNCHECKED_CAST")
        secondaryDriver = UserInfo(inputMap["toUser"] as Map<String, Any>)

        // vehicle and account are built only when their key is present and non-null; otherwise
        // they keep their null initializers.
        @Suppress("UNCHECKED_CAST")
        inputMap["vehicle"]?.let { vehicle ->
            this.vehicle = Vehicle(vehicle as Map<String, Any>)
        }

        @Suppress("UNCHECKED_CAST")
        inputMap["account"]?.let { account ->
            this.account = AccountInfo(account as Map<String, Any>)
        }

        leaderboardId = inputMap["leaderboardId"] as? String
        creationTimestamp = inputMap["creationTimestamp"] as? Long
        lastUpdatedTimestamp = inputMap["lastUpdatedTimestamp"] as? Long

        // Matching is exact and case-sensitive: "ACCEPTED" gives ACCEPTED, while "accepted", a
        // non-string value or a missing key gives UNKNOWN.
        status = when (inputMap["status"] as? String) {
            "ACCEPTED" -> Status.ACCEPTED
            "DECLINED" -> Status.DECLINED
            "PENDING" -> Status.PENDING
            "ACCEPTED_ACKNOWLEDGED" -> Status.ACCEPTED_ACKNOWLEDGED
            "DECLINED_ACKNOWLEDGED" -> Status.DECLINED_ACKNOWLEDGED
            else -> Status.UNKNOWN
        }
    }


    /**
     * InvitationComposer.expandResponse turns these values into the action query value, so
     * ACK_ACCEPT becomes "accept_acknowledged".
     */
    enum class Response {
        ACCEPT,
        DECLINE,
        ACK_ACCEPT,
        ACK_DECLINE
    }


    class UserInfo(userMap: Map<String, Any>) : Serializable {
        @SerializerProperty("userId")
        var userId: String?
            private set

        @SerializerProperty("firstName")
        var firstName: String?
            private set

        @SerializerProperty("lastName")
        var lastName: String?
            private set

        @SerializerProperty("displayName")
        var displayName: String?
            private set


        /**
         * Each field uses a safe cast, so an absent or non-string entry leaves that name field
         * null instead of throwing.
         */
        init {
            userId = userMap["userId"] as? String
            firstName = userMap["firstName"] as? String
            lastName = userMap["lastName"] as? String
            displayName = userMap["displayName"] as? String
        }
    }


    class AccountInfo(accountMap: Map<String, Any>) : Serializable {
        @SerializerProperty("acountId")
        var accountId: String?
            private set

        @SerializerProperty("identifier")
        var identifier: String?
            private set


        init {
            accountId = accountMap["acountId"] as? String
            identifier = accountMap["identifier"] as? String
        }
    }


    /**
     * Gson reflects over the fields with no naming policy, so the output keys are the Kotlin
     * property names, such as primaryDriver, rather than the SerializerProperty keys.
     */
    override fun toString(): String =
        GsonBuilder()
            .setPrettyPrinting()
            .create()
            .toJson(this)
}
