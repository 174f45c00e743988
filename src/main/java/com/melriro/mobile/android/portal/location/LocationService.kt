/*
 * Requests the users/{id}/lastKnownLocation resource by passing a LocationComposer and the
 * Location map constructor to getResource. The secondary constructor gets the resolver and request
 * manager through inject, so it throws InjectionException when either cannot be found.
 */
package com.melriro.mobile.android.portal.location

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

class LocationService(identity: Identity, portalDetailsResolver: PortalDetailsResolver, requestManager: RequestManager) :
    SerializableService(identity, portalDetailsResolver, requestManager) {
    // Resolves the dependencies of this service from the portal injection container.
    @Throws(InjectionException::class)
    constructor(identity: Identity) : this(identity, inject(PortalDetailsResolver::class.java), inject(
        RequestManager::class.java))

    fun fetchLastKnownLocation(callback: ResultCallback<Location>): Request {
        // Location's constructor builds the result from the decoded map and sets a missing lat or
        // lng to NaN.
        return getResource(LocationComposer(), ::Location, callback)
    }

    companion object {
        // Looks the type up in the portal container, then in its parents.
        @Suppress("UNCHECKED_CAST")
        @Throws(InjectionException::class)
        private fun <T> inject(type: Class<T>): T {
            val portal = Container.portal
            // canonicalName is null for anonymous and local classes, so toString() is used as
            // their key instead.
            val name = type.canonicalName ?: type.toString()
            var container: Container? = portal
            while (container != null) {
                // Each factory gets the portal and an empty argument list, even when the factory
                // is found in a parent. A missing factory, or a null or wrongly typed result,
                // moves the search on to the parent.
                val factory = container.injections[name] as ((Any?, List<Any>) -> Any?)?
                val instance = factory?.invoke(portal, emptyArray<Any>().asList())
                if (type.isInstance(instance)) {
                    return type.cast(instance)
                }
                container = container.parent
            }
            throw InjectionException.UNDEFINED
        }
    }
}
