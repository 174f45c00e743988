/*
 * Fetches the discount metadata resource and parses it into DiscountMetadata. The one-argument
 * constructor takes the resolver and request manager from the portal container chain, and it
 * throws InjectionException when no container in that chain provides them. Both fetch methods use
 * DiscountMetadataComposer and differ only in what the parse step hands to the callback.
 */
package com.melriro.mobile.android.portal.discountmetadata

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

class DiscountMetadataService (
        identity: Identity,
        portalDetailsResolver: PortalDetailsResolver,
        requestManager: RequestManager
) : SerializableService(identity, portalDetailsResolver, requestManager) {
    @Throws(InjectionException::class)
    constructor (identity: Identity) : this(identity,
            inject<PortalDetailsResolver>(),
            inject<RequestManager>()
    )

    companion object {
        // Walks up the portal container chain until an injection of type T is found
        @Throws(InjectionException::class)
        private inline fun <reified T : Any> inject(): T {
            val portal = Container.portal
            // The key is the canonical class name. It falls back to toString for classes that have
            // none, such as local or anonymous ones.
            val key = T::class.java.canonicalName ?: T::class.java.toString()
            var container: Container? = portal
            while (container != null) {
                // Each factory is called with the portal, not the current container, and an empty
                // argument list. A result of another type counts as absent, so the search goes on
                // to the parent.
                val injected = container.injections[key]?.invoke(portal, arrayOf<Any>().asList()) as? T
                if (injected != null) {
                    return injected
                }
                container = container.parent
            }
            throw InjectionException.UNDEFINED
        }
    }

    fun fetch(callback: ResultCallback<DiscountMetadata>): Request {
        return this.getResource(DiscountMetadataComposer(), { DiscountMetadata(it)}, callback)
    }

    fun fetchMapping(callback: ResultCallback<List<DiscountMapping>>): Request {
        // Sends the same request as fetch, but only the mapping list reaches the callback; the
        // computed minimumDistance is dropped.
        return this.getResource(DiscountMetadataComposer(), { DiscountMetadata(it).discountMappings}, callback)
    }
}
