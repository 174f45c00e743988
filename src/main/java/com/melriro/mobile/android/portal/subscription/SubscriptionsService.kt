package com.melriro.mobile.android.portal.subscription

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
 * [SubscriptionsService] is a service that fetches the current subscriptions of a user.
 */
public class SubscriptionsService internal constructor(
    identity: Identity,
    portalDetailsResolver: PortalDetailsResolver,
    requestManager: RequestManager
) : SerializableService(identity, portalDetailsResolver, requestManager) {
    /**
     * Creates a new [SubscriptionsService].
     */
    @Throws(InjectionException::class)
    public constructor(identity: Identity) :
        this(identity, resolveInjection<PortalDetailsResolver>(), resolveInjection<RequestManager>())

    /**
     * Fetches the current subscription of the user.
     *
     * @param callback The block of code that gets executed after the result is fetched.
     */
    public fun fetch(callback: ResultCallback<List<Subscription>>): Request = getCollection(
        urlComposer = SubscriptionsComposer(),
        serializer = { map -> Subscription(map) },
        callback = callback
    )
}

/**
 * Looks up an injection of type [T] in the portal container and its parents.
 */
@Suppress("UNCHECKED_CAST")
@Throws(InjectionException::class)
private inline fun <reified T : Any> resolveInjection(): T {
    val portal = Container.portal
    // Injections are keyed by class name. Classes without a canonical name fall back to their
    // toString form.
    val name = T::class.java.canonicalName ?: T::class.java.toString()
    var container: Container? = portal
    // Searches from the portal container up through its parents, and the nearest non-null match
    // wins.
    while (container != null) {
        // The injection is always called with the portal container and no arguments, even when it
        // was found in a parent. A result that is not a T counts as not found, and the search goes
        // on.
        val injection = container.injections[name] as ((Container, List<Any?>) -> Any?)?
        val resolved = injection?.invoke(portal, emptyList()) as? T
        if (resolved != null) {
            return resolved
        }
        container = container.parent
    }
    // Reached when no container in the chain supplies a T.
    throw InjectionException.UNDEFINED
}
