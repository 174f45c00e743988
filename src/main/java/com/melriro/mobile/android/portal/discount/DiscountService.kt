/*
 * Fetches a discount record. fetchDiscount wraps the requested expansions in a DiscountComposer,
 * passes it to the inherited getResource, and turns the response map into a Discount for the
 * callback. The one-argument constructor gets PortalDetailsResolver and RequestManager through
 * inject, which looks in the portal container and then in each parent container.
 */
package com.melriro.mobile.android.portal.discount

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

class DiscountService(
    identity: Identity,
    portalDetailsResolver: PortalDetailsResolver,
    requestManager: RequestManager
) : SerializableService(identity, portalDetailsResolver, requestManager) {

    /**
     * Throws InjectionException if either dependency is not found anywhere in the container chain.
     */
    @Throws(InjectionException::class)
    constructor(identity: Identity) : this(
        identity,
        inject(),
        inject()
    )

    enum class Expansion {

        SCORES

    }

    /**
     * The default comes before callback, so a caller that omits expansions must pass callback by
     * name, or as a trailing lambda where its type allows.
     */
    fun fetchDiscount(expansions: Set<Expansion> = emptySet(), callback: ResultCallback<Discount>): Request {
        return getResource(
            DiscountComposer(expansions),
            { Discount(it) },
            callback
        )
    }

    companion object {
        // Resolves T from the portal container, walking up through parent containers
        @Suppress("UNCHECKED_CAST")
        private inline fun <reified T> inject(): T {
            val portal = Container.portal
            val args = arrayOf<Any>()
            // Factories are keyed by the class's canonical name, or by toString when the class has
            // none.
            val name = T::class.java.canonicalName ?: T::class.java.toString()
            var container: Container? = portal
            while (container != null) {
                val function = container.injections[name] as? (Container, List<Any>) -> Any?
                val value = function?.invoke(portal, args.asList()) as? T
                if (value != null) {
                    return value
                }
                container = container.parent
            }
            // Thrown once every container up to the root has failed to supply T.
            throw InjectionException.UNDEFINED
        }
    }

}
