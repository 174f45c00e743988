package com.melriro.mobile.android.portal.reward

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

class RewardsService(
    identity: Identity,
    portalDetailsResolver: PortalDetailsResolver,
    requestManager: RequestManager
) : SerializableService(identity, portalDetailsResolver, requestManager) {

    /**
     * Each dependency is looked up in turn. The first missing one throws
     * InjectionException.UNDEFINED.
     */
    @Throws(InjectionException::class)
    constructor(identity: Identity) : this(
        identity,
        inject<PortalDetailsResolver>() ?: throw InjectionException.UNDEFINED,
        inject<RequestManager>() ?: throw InjectionException.UNDEFINED
    )

    /**
     * I will interact with the platform to return the Rewards token.
     *
     * @param callback the [com.melriro.mobile.android.common.ResultCallback] that function call will use to return the results.
     * @return the request that was created for the callback.
     */
    fun fetchToken(callback: ResultCallback<RewardToken>): Request =
        getResource(RewardsComposer(), { RewardToken(it) }, callback)

    companion object {
        /**
         * Looks up an injected [T] in the portal container, walking up its parents.
         */
        @Suppress("UNCHECKED_CAST")
        private inline fun <reified T : Any> inject(): T? {
            val portal = Container.portal
            // Lookup key must match how the injection was registered: canonical name, or
            // toString() when there is none.
            val name = T::class.java.canonicalName ?: T::class.java.toString()
            var container: Container? = portal
            while (container != null) {
                val function = container.injections[name] as ((Container, List<Any?>) -> Any?)?
                val value = function?.invoke(portal, emptyList()) as? T
                if (value != null) {
                    return value
                }
                container = container.parent
            }
            // Reached only after the root container has been checked without a match.
            return null
        }
    }
}
