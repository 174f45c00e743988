/*
 * Sends the device requests (fetch, activate and deactivate), each aimed at the device that
 * deviceIdentifier reports at the moment of the call. DeviceComposer builds the request target,
 * the inherited getResource or post helper sends it, and the response map is turned into a Device
 * for the callback. The one-argument constructor gets its other dependencies through inject.
 * inject looks in the portal container, then in each parent container, and throws
 * InjectionException when none of them supplies the type.
 */
package com.melriro.mobile.android.portal.device

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal
import com.melriro.mobile.android.portal.trip.DeviceComposer

class DeviceService(
    identity: Identity,
    deviceIdentifier: DeviceIdentifier,
    portalDetailsResolver: PortalDetailsResolver,
    requestManager: RequestManager
) : SerializableService(identity, portalDetailsResolver, requestManager) {

    /**
     * Each inject() infers its type from the primary constructor's parameter in that position:
     * DeviceIdentifier, then PortalDetailsResolver, then RequestManager.
     */
    @Throws(InjectionException::class)
    constructor(identity: Identity) : this(
        identity,
        inject(),
        inject(),
        inject()
    )

    /**
     * The chosen mode is passed as is to DeviceComposer.ACTIVATE.
     */
    enum class ActivationMode {

        ACTIVATE,
        ACTIVATE_LIMIT_ONE,
        ACTIVATE_ONLY_IF_NO_ACTIVE_DEVICE

    }

    private val deviceIdentifier = deviceIdentifier

    fun fetch(callback: ResultCallback<Device>): Request {
        // current is read again on every call, so a change of identifier applies to the next
        // request.
        return getResource(
            DeviceComposer.RESOURCE(this@DeviceService.deviceIdentifier.current),
            { Device(it) },
            callback
        )
    }

    fun activate(activationMode: ActivationMode, callback: ResultCallback<Device>): Request {
        return post(
            DeviceComposer.ACTIVATE(this@DeviceService.deviceIdentifier.current, activationMode),
            { Device(it) },
            callback
        )
    }

    fun deactivate(callback: ResultCallback<Device>): Request {
        return post(
            DeviceComposer.DEACTIVATE(this@DeviceService.deviceIdentifier.current),
            { Device(it) },
            callback
        )
    }

    companion object {
        // Resolves T from the portal container, walking up through parent containers
        @Suppress("UNCHECKED_CAST")
        private inline fun <reified T> inject(): T {
            val portal = Container.portal
            val args = arrayOf<Any>()
            // The fallback covers classes with no canonical name, such as local or anonymous ones.
            val name = T::class.java.canonicalName ?: T::class.java.toString()
            var container: Container? = portal
            while (container != null) {
                // A factory stored under the name is used only if it has this two-argument shape.
                // It is always called with the portal container, even when it was found in a
                // parent, and with an empty argument list.
                val function = container.injections[name] as? (Container, List<Any>) -> Any?
                val value = function?.invoke(portal, args.asList()) as? T
                // A null result or a result of the wrong type does not stop the search, which goes
                // on to the parent.
                if (value != null) {
                    return value
                }
                container = container.parent
            }
            // Reached once the root container has been checked without a match.
            throw InjectionException.UNDEFINED
        }
    }

}
