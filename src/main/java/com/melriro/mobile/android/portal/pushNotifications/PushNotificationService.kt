package com.melriro.mobile.android.portal.pushNotifications

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.device.Device
import com.melriro.mobile.android.portal.portal

class PushNotificationService(
    identity: Identity,
    private val deviceIdentifier: DeviceIdentifier,
    portalDetailsResolver: PortalDetailsResolver,
    requestManager: RequestManager
) : SerializableService(identity, portalDetailsResolver, requestManager) {

    /**
     * Dependencies come from the portal container. The first missing one throws
     * InjectionException.UNDEFINED before the primary constructor runs.
     */
    @Throws(InjectionException::class)
    constructor(identity: Identity) : this(
        identity,
        inject<DeviceIdentifier>() ?: throw InjectionException.UNDEFINED,
        inject<PortalDetailsResolver>() ?: throw InjectionException.UNDEFINED,
        inject<RequestManager>() ?: throw InjectionException.UNDEFINED
    )

    /**
     * I am setting the given [deviceToken] in the platform.
     *
     * @param deviceToken the token that will be used to communicate to this device.
     * @param callback the class that would receive the callbacks.
     * @return the request that has been posted for the callback.
     */
    fun setToken(deviceToken: String, callback: ResultCallback<Device>): Request =
        post(PushNotificationComposer(deviceToken, deviceIdentifier.current), { Device(it) }, callback)

    companion object {
        /**
         * Looks up an injected [T] in the portal container, walking up its parents.
         */
        @Suppress("UNCHECKED_CAST")
        private inline fun <reified T : Any> inject(): T? {
            val portal = Container.portal
            // Injections are keyed by canonical class name. Local and anonymous classes have none,
            // so they fall back to toString().
            val name = T::class.java.canonicalName ?: T::class.java.toString()
            var container: Container? = portal
            while (container != null) {
                // Factories are always invoked with the portal as the container and no arguments,
                // even when found in a parent.
                val function = container.injections[name] as ((Container, List<Any?>) -> Any?)?
                val value = function?.invoke(portal, emptyList()) as? T
                // A factory that returns null or a value of another type is skipped, and the
                // search moves to the parent.
                if (value != null) {
                    return value
                }
                container = container.parent
            }
            return null
        }
    }
}
