package com.melriro.mobile.android.portal.invitation

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melriro.mobile.android.portal.URLComposer

/**
 * This class governs the construction of a URL request to manage Invitations.
 *
 * The information provided when constructing the InvitationComposer determines
 * which kind of request it will be -- Send, Fetch, Respond, or Delete.
 */
class InvitationComposer(
    val requestType: Type,
    val response: Invitation.Response? = null,
    val invitationId: String? = null,
    val fromUserId: String? = null,
    val toUserId: String? = null,
    val fromAccountIds: String? = null,
    val vehicleIds: String? = null,
    val toUserFirstName: String? = null,
    val toUserLastName: String? = null,
    val toUserPhoneNumber: String? = null,
    val toUserEmail: String? = null
) : URLComposer {
    /**
     * The type decides which fields the path, query, body and headers read. Fields a type does not
     * use are ignored.
     */
    enum class Type {
        SEND,
        FETCH,
        RESPOND,
        DELETE
    }


    /**
     * Ids are inserted with string templates, so an unset id appears as the literal text "null" in
     * the path.
     */
    override fun createPath(userID: String): String {
        return when (requestType) {
            Type.FETCH -> "users/$fromUserId/invitations"
            Type.SEND -> "invitations"
            Type.RESPOND -> "users/$toUserId/invitations/$invitationId"
            Type.DELETE -> getDeletePath()
        }
    }


    override val query: String get() {
        return when (requestType) {
            Type.FETCH, Type.SEND, Type.DELETE -> ""
            // RESPOND with ACCEPT and vehicleIds set gives "action=accept&InvitationType=VEHICLE".
            // Without vehicleIds the type is ACCOUNT.
            Type.RESPOND -> "action=${expandResponse(response)}&InvitationType=${if (vehicleIds != null) "VEHICLE" else "ACCOUNT"}"
        }
    }

    /**
     * A null response produces an empty action value.
     */
    private fun expandResponse(response: Invitation.Response?) = when (response) {
        Invitation.Response.ACCEPT -> "accept"
        Invitation.Response.DECLINE -> "decline"
        Invitation.Response.ACK_ACCEPT -> "accept_acknowledged"
        Invitation.Response.ACK_DECLINE -> "decline_acknowledged"
        else -> ""
    }


    override val body: ByteArray? get() {
        return when (requestType) {
            Type.FETCH, Type.RESPOND, Type.DELETE -> null
            // invitationType follows the same vehicleIds rule as the RESPOND query, so the two
            // must change together.
            Type.SEND -> InvitationPost(
                fromUserId,
                if (vehicleIds != null) "VEHICLE" else "ACCOUNT",
                toUserFirstName,
                toUserLastName,
                toUserPhoneNumber,
                toUserEmail,
                fromAccountIds,
                vehicleIds
            ).toJson().toByteArray()
        }
    }


    override val headers: Map<String, String>? get() {
        return when (requestType) {
            Type.FETCH, Type.RESPOND, Type.DELETE -> null
            // Only SEND carries a JSON body, so only it gets these headers.
            Type.SEND -> mapOf(URLComposer.XML_REQUEST_HEADER, URLComposer.APP_JSON_HEADER)
        }
    }


    /**
     * Picks the DELETE path based on which fields have values: an
     * invitation ID first, then vehicle IDs, otherwise account IDs.
     */
    private fun getDeletePath(): String {
        // An invitation delete is keyed by fromUserId, while vehicle and account deletes are keyed
        // by toUserId.
        if (this.invitationId != null) {
            return "users/$fromUserId/invitations/$invitationId"
        } else if (this.vehicleIds != null) {
            return "users/$toUserId/vehicles/$vehicleIds"
        } else {
            return "users/$toUserId/accounts/$fromAccountIds"
        }
    }


    /**
     * This utility class groups all of the fields together simply as a
     * convenience -- by stuffing them into one class, we simplify creating
     * the data using GSON.
     */
    private data class InvitationPost(
        @SerializedName("fromUserId")
        val fromUserId: String?,
        @SerializedName("invitationType")
        val invitationType: String,
        @SerializedName("toUserFirstName")
        val toUserFirstName: String?,
        @SerializedName("toUserLastName")
        val toUserLastName: String?,
        @SerializedName("toUserPhoneNumber")
        val toUserPhoneNumber: String?,
        @SerializedName("toUserEmail")
        val toUserEmail: String?,
        @SerializedName("fromAccountIds")
        val fromAccountIds: String?,
        @SerializedName("vehicleIds")
        val vehicleIds: String?
    ) {
        /**
         * By default Gson drops null fields, so unset contact or id fields are left out of the
         * body rather than sent as null.
         */
        internal fun toJson(): String = Gson().toJson(this)
    }
}
