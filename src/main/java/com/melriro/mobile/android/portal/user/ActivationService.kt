package com.melriro.mobile.android.portal.user

import android.net.ConnectivityManager
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.EndpointResolver
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.UnauthenticatedPortalDetailResolver
import com.melriro.mobile.android.portal.portal

/**
 * Service for activating devices as legitimate with the platform
 *
 * @property identity is the user's Identity
 * @property portalDetailsResolver looks up details about where the API lives
 * @property requestManager is the call queue for making requests to the API
 * @property deviceIdentifier is the unique deviceID of the phone
 */
class ActivationService(
    val identity: Identity,
    portalDetailsResolver: PortalDetailsResolver,
    requestManager: RequestManager,
    private val deviceIdentifier: DeviceIdentifier
) : SerializableService(identity, portalDetailsResolver, requestManager) {
    companion object {
        // Walks the portal container and its parents until one provides an instance of T
        private inline fun <reified T: Any> inject(): T {
            val portal = Container.portal
            // Types without a canonical name, such as anonymous classes, are keyed by toString
            // instead.
            val name = T::class.java.canonicalName ?: T::class.java.toString()
            var container: Container? = portal
            while (container != null) {
                // Each factory receives the portal container, even when it is found on a parent. A
                // result of the wrong type is skipped and the search moves upward.
                val injected = container.injections[name]?.invoke(portal, emptyList()) as? T
                if (injected != null) {
                    return injected
                }
                container = container.parent
            }
            // Reached only when no container in the chain yields a T.
            throw InjectionException.UNDEFINED
        }
    }

    /**
     * Throws when any dependency cannot be injected from the portal chain.
     */
    @Throws(InjectionException::class)
    constructor(identity: Identity) : this(
        identity,
        UnauthenticatedPortalDetailResolver(
            inject<EndpointResolver>(),
            inject<ConnectivityManager>()
        ),
        inject<RequestManager>(),
        inject<DeviceIdentifier>()
    )

    fun activate(
        activationId: String,
        activationCode: String,
        emailAddress: String,
        callback: ResultCallback<Activation>
    ): Request {
        // The response map becomes an Activation, which fails if the map lacks a String userId.
        return post(
            ActivationResourceComposer(
                activationId,
                activationCode,
                emailAddress,
                identity.externalReferenceID,
                deviceIdentifier.current
            ),
            { Activation(it) },
            callback
        )
    }
}
