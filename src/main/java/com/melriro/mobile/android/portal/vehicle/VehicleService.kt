/*
 * Fetches vehicles, singly or as a list, through the resource helpers of SerializableService. Each
 * request is built from a vehicle id and a set of expansions, and each returned item is turned
 * into a Vehicle. The primary constructor takes its resolver and request manager directly. The
 * secondary one looks both up in the injection containers, starting at the portal container and
 * climbing through its parents. The overloads that take no expansion set default to users-by-role.
 */
package com.melriro.mobile.android.portal.vehicle

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

class VehicleService(
        identity: Identity,
        vehicleId: String?,
        portalDetailsResolver: PortalDetailsResolver,
        requestManager: RequestManager,
) : SerializableService(identity, portalDetailsResolver, requestManager) {
    /**
     * Optional parts a vehicle request can ask to include; the set is handed to
     * VehicleResourceComposer, and code holds each expansion's string form.
     */
    enum class Expansion(val code: String) {
        USERS_BY_ROLE("usersByRole"),
        HEALTH("health"),
        DEVICES("devices")
    }

    /**
     * Each dependency lookup fails with InjectionException.UNDEFINED when no container up the
     * parent chain yields a value of the right type, so this constructor cannot finish without
     * both.
     */
    constructor(
            identity: Identity,
            vehicleId: String? = null,
    ) : this(
            identity,
            vehicleId,
            kotlin.run {
                // Walk the portal container and its parents until a resolver is injected
                val portal = Container.portal
                val args = arrayOf<Any>()
                // The lookup key is the class's canonical name, or its toString when there is
                // none. The factory gets the portal and an empty argument list, and a result of
                // another type counts as absent, so the search moves on to the parent.
                val key = PortalDetailsResolver::class.java.canonicalName
                        ?: PortalDetailsResolver::class.java.toString()
                var container: Container? = portal
                var resolver: PortalDetailsResolver? = null
                while (container != null) {
                    resolver = container.injections[key]?.invoke(portal, args.asList()) as? PortalDetailsResolver
                    if (resolver != null) break
                    container = container.parent
                }
                resolver ?: throw InjectionException.UNDEFINED
            },
            kotlin.run {
                // Walk the portal container and its parents until a request manager is injected
                val portal = Container.portal
                val args = arrayOf<Any>()
                val key = RequestManager::class.java.canonicalName
                        ?: RequestManager::class.java.toString()
                var container: Container? = portal
                var manager: RequestManager? = null
                while (container != null) {
                    manager = container.injections[key]?.invoke(portal, args.asList()) as? RequestManager
                    if (manager != null) break
                    container = container.parent
                }
                manager ?: throw InjectionException.UNDEFINED
            })

    /**
     * Defaults the expansions to users-by-role only.
     */
    fun fetchVehicle(vehicleId: String, callback: ResultCallback<Vehicle?>) =
            fetchVehicle(vehicleId, setOf(Expansion.USERS_BY_ROLE), callback)

    fun fetchVehicle(vehicleId: String, expansions: Set<Expansion>, callback: ResultCallback<Vehicle?>) = getResource(
            urlComposer = VehicleResourceComposer(vehicleId, expansions),
            serializer = { Vehicle(it) },
            callback = callback)

    @JvmOverloads
    fun fetchVehicles(vehicleId: String? = null, callback: ResultCallback<List<Vehicle>>) =
            fetchVehicles(vehicleId, setOf(Expansion.USERS_BY_ROLE), callback)

    @JvmOverloads
    fun fetchVehicles(vehicleId: String? = null, expansions: Set<Expansion>, callback: ResultCallback<List<Vehicle>>) =
            getCollection(
            urlComposer = VehicleResourceComposer(vehicleId, expansions),
            serializer = { Vehicle(it) },
            callback = callback)
}
