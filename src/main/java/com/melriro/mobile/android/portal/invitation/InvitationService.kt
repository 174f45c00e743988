/*
 * Issues invitation requests for a portal user: fetching, sending account or vehicle invitations,
 * responding, cancelling and removing drivers. Each public method packs its arguments into an
 * InvitationComposer with a Type (FETCH, SEND, RESPOND or DELETE) and passes it to a GET, POST or
 * DELETE helper from SerializableService. It also passes a parser that builds an Invitation from
 * the reply, or null, plus the caller's callback, and returns the Request. The one-argument
 * constructor looks its dependencies up in the portal container chain, so that container must be
 * set up first.
 */
package com.melriro.mobile.android.portal.invitation

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

/**
 * Holds no state of its own; identity, resolver and request manager go straight to
 * SerializableService.
 */
class InvitationService(identity: Identity, portalDetailsResolver: PortalDetailsResolver, requestManager: RequestManager) : SerializableService(identity, portalDetailsResolver, requestManager) {

    /**
     * Throws InjectionException.UNDEFINED if either dependency is not found, since inject runs for
     * both arguments before the primary constructor, resolver first.
     */
    @Suppress("NAME_SHADOWING")
    @Throws(InjectionException::class)
    constructor(identity: Identity) : this(
            identity, inject(PortalDetailsResolver::class.java), inject(RequestManager::class.java)
    )

    /**
     * The collection helper gives the callback a list, with each element turned into an Invitation
     * by the lambda; only the sender id is set on the composer.
     */
    fun fetchInvitations(userId: String, callback: ResultCallback<List<Invitation>>): Request =
            requestCollection(
                    SerializableService.Method.GET,
                    InvitationComposer(
                            InvitationComposer.Type.FETCH, fromUserId = userId
                    ),
                    { Invitation(it) },
                    callback
            )

    /**
     * Shares the SEND type with sendVehicleInvitation and differs only in filling fromAccountIds
     * instead of vehicleIds, so the composer must tell them apart by which field is set. The phone
     * number may be null; the email may not.
     */
    fun sendAccountInvitation(
            fromUserId: String,
            fromAccountIds: String,
            toUserFirstName: String,
            toUserLastName: String,
            toUserPhoneNumber: String?,
            toUserEmail: String,
            callback: ResultCallback<List<Invitation>>
    ): Request =
            requestCollection(
                    SerializableService.Method.POST,
                    InvitationComposer(
                            InvitationComposer.Type.SEND,
                            fromUserId = fromUserId,
                            fromAccountIds = fromAccountIds,
                            toUserFirstName = toUserFirstName,
                            toUserLastName = toUserLastName,
                            toUserPhoneNumber = toUserPhoneNumber,
                            toUserEmail = toUserEmail
                    ),
                    { Invitation(it) },
                    callback
            )

    /**
     * Mirror of sendAccountInvitation: vehicleIds is set and fromAccountIds is left unset.
     */
    fun sendVehicleInvitation(
            fromUserId: String,
            vehicleIds: String,
            toUserFirstName: String,
            toUserLastName: String,
            toUserPhoneNumber: String?,
            toUserEmail: String,
            callback: ResultCallback<List<Invitation>>
    ): Request =
            requestCollection(
                    SerializableService.Method.POST,
                    InvitationComposer(
                            InvitationComposer.Type.SEND,
                            fromUserId = fromUserId,
                            vehicleIds = vehicleIds,
                            toUserFirstName = toUserFirstName,
                            toUserLastName = toUserLastName,
                            toUserPhoneNumber = toUserPhoneNumber,
                            toUserEmail = toUserEmail
                    ),
                    { Invitation(it) },
                    callback
            )

    /**
     * Copies ids from the invitation being answered; a missing primary driver, secondary driver,
     * vehicle or account leaves that composer field null. The response goes in positionally as the
     * composer's second argument, and the given callback is wrapped in a new ResultCallback that
     * forwards the result unchanged.
     */
    fun respondInvitation(invitation: Invitation, response: Invitation.Response, callback: ResultCallback<Invitation>): Request =
            post(
                    InvitationComposer(
                            InvitationComposer.Type.RESPOND,
                            response,
                            invitationId = invitation.invitationId,
                            fromUserId = invitation.primaryDriver?.userId,
                            toUserId = invitation.secondaryDriver?.userId,
                            vehicleIds = invitation.vehicle?.vehicleId,
                            fromAccountIds = invitation.account?.accountId
                    ),
                    { Invitation(it) },
                    ResultCallback { result -> callback.execute(result) }
            )

    /**
     * Passes null where other methods pass a parser, so no Invitation is built from the reply; the
     * target is named by invitation id and the primary driver's user id.
     */
    fun cancelInvitation(invitation: Invitation, callback: ResultCallback<Any>): Request =
            delete(
                    InvitationComposer(
                            InvitationComposer.Type.DELETE,
                            fromUserId = invitation.primaryDriver?.userId,
                            invitationId = invitation.invitationId
                    ),
                    null,
                    callback
            )

    /**
     * Same DELETE type as cancelInvitation, but it sets the target user and vehicle instead of an
     * invitation id.
     */
    fun removeDriverFromVehicle(userId: String, vehicleId: String, callback: ResultCallback<Any>): Request =
            delete(
                    InvitationComposer(
                            InvitationComposer.Type.DELETE,
                            toUserId = userId,
                            vehicleIds = vehicleId
                    ),
                    null,
                    callback
            )

    /**
     * Like removeDriverFromVehicle, with the account id in fromAccountIds in place of a vehicle
     * id.
     */
    fun removeDriverFromAccount(userId: String, accountId: String, callback: ResultCallback<Any>): Request =
            delete(
                    InvitationComposer(
                            InvitationComposer.Type.DELETE,
                            toUserId = userId,
                            fromAccountIds = accountId
                    ),
                    null,
                    callback
            )

    companion object {

        // Resolves the injection for the type from the portal container, falling back to its parents.
        private fun <T : Any> inject(type: Class<T>): T {
            // Each factory is invoked with this portal, even when the match comes from a parent
            // container.
            val portal = Container.portal
            // canonicalName is null for local or anonymous classes, so the class's toString text
            // is the key then.
            val name = type.canonicalName ?: type.toString()
            var container: Container? = portal
            // Walks from the portal up through parent links; the nearest container yielding a
            // matching object wins, so a child entry shadows a parent one.
            while (container != null) {
                // A missing key gives null, which fails the isInstance check and moves the search
                // to the parent.
                val reference = container.injections[name]?.invoke(portal, emptyList<Any>())
                // Also skips an entry whose factory returns an object of another type instead of
                // failing the cast.
                if (type.isInstance(reference)) {
                    return type.cast(reference)
                }
                container = container.parent
            }
            // Reached only when the chain ends at a null parent with no match.
            throw InjectionException.UNDEFINED
        }

        // JSON text for one invitation with sender, recipient, vehicle and status ACCEPTED,
        // concatenated without line breaks.
        private val RESPONSE1_JSON = "{" +
                "    \"invitationId\": \"1\"," +
                "    \"fromUser\":" +
                "    {" +
                "        \"userId\": \"50\"," +
                "        \"firstName\": \"Alex\"," +
                "        \"lastName\": \"Sample\"," +
                "        \"displayName\": \"alexs\"" +
                "     }," +
                "    \"toUser\":" +
                "    {" +
                "        \"userId\": \"70\"," +
                "        \"firstName\": \"Jordan\"," +
                "        \"lastName\": \"Example\"," +
                "        \"displayName\": \"jexample\"" +
                "     }," +
                "    \"vehicle\":" +
                "    {" +
                "        \"vin\": \"78358247532522200\"," +
                "        \"vehicleId\": \"1\"," +
                "        \"make\": \"Ford\"," +
                "        \"model\": \"Mustang\"," +
                "        \"year\": 1996," +
                "        \"avatar\": \"http://server/ipaid/api/users/{userId}/vehicles/{vehicleId}/avatar\"," +
                "        \"nickName\": \"Super Car\"," +
                "        \"timeZoneName\": \"US/Eastern\"," +
                "        \"timeZoneOffset\": \"GMT-5:00\"," +
                "        \"userList\": null" +
                "    }," +
                "    \"creationTimestamp\": 1450190678000," +
                "    \"lastUpdatedTimestamp\": 1450190843000," +
                "    \"status\": \"ACCEPTED\"" +
                "}"

        // Same shape as RESPONSE1_JSON but with no vehicle, status PENDING, and newline-separated
        // lines.
        private val RESPONSE2_JSON = "{\n" +
                "    \"invitationId\": \"2\",\n" +
                "    \"fromUser\":\n" +
                "    {\n" +
                "        \"userId\": \"50\",\n" +
                "        \"firstName\": \"Alex\",\n" +
                "        \"lastName\": \"Sample\",\n" +
                "        \"displayName\": \"alexs\"\n" +
                "     },\n" +
                "    \"toUser\":\n" +
                "    {\n" +
                "        \"userId\": \"70\",\n" +
                "        \"firstName\": \"Jordan\",\n" +
                "        \"lastName\": \"Example\",\n" +
                "        \"displayName\": \"jexample\"\n" +
                "     },\n" +
                "    \"creationTimestamp\": 1450190678000,\n" +
                "    \"lastUpdatedTimestamp\": 1450190843000,\n" +
                "    \"status\": \"PENDING\"\n" +
                "}"

        // Wraps both records in a JSON array, with the separating comma on its own line.
        private val RESPONSE_LIST_JSON = "[\n" +
                RESPONSE1_JSON + "\n,\n" +
                RESPONSE2_JSON + "\n" +
                "]"

    }

}
