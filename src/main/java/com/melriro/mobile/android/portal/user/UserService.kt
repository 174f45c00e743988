/*
 * Reads a user and posts profile or address changes. Each public call wraps its arguments in a
 * composer object and hands that composer, a lambda that builds a User from the response, and the
 * caller's callback to the inherited getResource or post, returning the resulting Request. The
 * secondary constructor gets its resolver and request manager by searching the portal container
 * and its parents, so it throws InjectionException when no container in that chain registers them.
 */
package com.melriro.mobile.android.portal.user

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.DateComponents
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

/**
 * Fetches and updates user profiles and addresses.
 */

@Suppress("ClassName")
class UserService(identity: Identity, portalDetailsResolver: PortalDetailsResolver, requestManager: RequestManager)
    : SerializableService(identity, portalDetailsResolver, requestManager) {

    /**
     * Options passed in a Set to UserResourceComposer; it has one constant, and an empty set is
     * the default.
     */
    enum class Expansion {
        ASSOCIATED_USERS
    }

    /**
     * The resolver is looked up before the manager, so if no resolver is found, the manager lookup
     * never runs.
     */
    @Throws(InjectionException::class)
    constructor(identity: Identity) : this(identity,
        UserService.findResolver(),
        UserService.findManager()
    )

    /**
     * Because callback is the only parameter without a default, JvmOverloads gives Java callers
     * fetch(callback), fetch(userID, callback) and fetch(userID, expansions, callback).
     */
    @JvmOverloads fun fetch(
        userID: String? = null,
        expansions: Set<Expansion> = emptySet(),
        callback: ResultCallback<User>
    ): Request = getResource(
        UserResourceComposer(userID, expansions),
        { User(it) },
        callback)

    /**
     * Any argument left at its default reaches UserUpdateComposer as null. JvmOverloads only drops
     * defaulted parameters from the end, so a Java caller setting just driverType must pass null
     * for all eleven fields before it.
     */
    @JvmOverloads fun update(
        displayName: String? = null,
        avatar: String? = null,
        firstName: String? = null,
        lastName: String? = null,
        postalCode: String? = null,
        gender: User.Gender? = null,
        dateOfBirth: DateComponents? = null,
        email: String? = null,
        phone: String? = null,
        selfDescription: String? = null,
        shareUserProfile: Boolean? = null,
        driverType: User.DriverType? = null,
        callback: ResultCallback<User>
    ): Request = post(
        UserUpdateComposer(
            displayName, avatar, firstName, lastName, postalCode, gender, dateOfBirth, email, phone, selfDescription, shareUserProfile, driverType
        ),
        { User(it) },
        callback
    )

    /**
     * dateOfBirth is carried alongside the address fields and ends up in the same request.
     */
    @JvmOverloads fun updateAddress(
        city: String? = null,
        subdivision: String? = null,
        subdivisionCode: String? = null,
        postalCode: String? = null,
        country: String? = null,
        countryCode: String? = null,
        formattedAddress: String? = null,
        dateOfBirth: DateComponents? = null,
        callback: ResultCallback<User>
    ): Request = post(
        UserUpdateAddressComposer(city, subdivision, subdivisionCode, postalCode, country, countryCode, formattedAddress, dateOfBirth),
        { User(it) },
        callback
    )

    companion object {

        // Walks the portal container and its parents until one provides the injection.
        @Throws(InjectionException::class)
        private fun findResolver() : PortalDetailsResolver {
            // The portal is read once and passed to every factory, including one found on a parent
            // container.
            val portal = Container.portal
            var container: Container? = portal
            // A class with no canonical name yields null here, so its toString() text is used as
            // the key instead.
            val key = PortalDetailsResolver::class.java.canonicalName ?: PortalDetailsResolver::class.java.toString()
            while (container != null) {
                // A factory whose result is not a PortalDetailsResolver is skipped through the
                // safe cast, and the walk moves on to the parent.
                val resolver = container.injections[key]?.invoke(portal, emptyList()) as? PortalDetailsResolver
                if (resolver != null) {
                    return resolver
                }
                container = container.parent
            }
            throw InjectionException.UNDEFINED
        }


        @Throws(InjectionException::class)
        private fun findManager() : RequestManager {
            val portal = Container.portal
            var container: Container? = portal
            val key = RequestManager::class.java.canonicalName ?: RequestManager::class.java.toString()
            while (container != null) {
                // This mirrors the resolver lookup: a wrong-typed result is skipped, and the
                // search ends at the first RequestManager found.
                val manager = container.injections[key]?.invoke(portal, emptyList()) as? RequestManager
                if (manager != null) {
                    return manager
                }
                container = container.parent
            }
            throw InjectionException.UNDEFINED
        }
    }
}
