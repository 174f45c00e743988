package com.melriro.mobile.android.portal.trip

import com.melriro.mobile.android.portal.URLComposer
import com.melriro.mobile.android.portal.device.DeviceService

/**
 * Compose the final parts of the URL, namely the device identifier and the type of
 * request.
 * @param requestType Type of request to perform, i.e., activate or deactivate.
 * @param deviceIdentifier: Identifier related to the device.
 * @param activationMode: How to activate?
 */
class DeviceComposer private constructor(
    private val requestType: RequestType,
    private val deviceIdentifier: String,
    val activationMode: DeviceService.ActivationMode? = null
) : URLComposer {
    /**
     * @return A [String] containing the path to the resource.
     */
    override fun createPath(userID: String): String = "users/$userID/devices/$deviceIdentifier"

    /**
     * @return A [String] containing optional parameters/query.
     */
    override val query: String? get() = when (requestType) {
        // An ACTIVATE request with no activation mode produces no query, so the request goes to
        // the bare device path.
        RequestType.ACTIVATE -> {
            when (activationMode) {
                DeviceService.ActivationMode.ACTIVATE -> "action=activate"
                DeviceService.ActivationMode.ACTIVATE_LIMIT_ONE -> "action=activateLimitOne"
                DeviceService.ActivationMode.ACTIVATE_ONLY_IF_NO_ACTIVE_DEVICE -> "action=activateOnlyIfNoActiveDevice"
                else -> null
            }
        }
        RequestType.DEACTIVATE -> "action=deactivate"
        // RESOURCE addresses the device itself, so it adds no action query.
        RequestType.RESOURCE -> null
    }

    /** List of types of request supported by this composer.  */
    enum class RequestType {
        /** Activate the device.  */
        ACTIVATE,

        /** Deactivate the device.  */
        DEACTIVATE,
        RESOURCE
    }

    /**
     * The constructor is private, so these factories are the only way to build a composer. Only
     * ACTIVATE carries an activation mode; DEACTIVATE and RESOURCE leave it null.
     */
    companion object {
        fun ACTIVATE(deviceIdentifier: String, activationMode: DeviceService.ActivationMode): DeviceComposer {
            return DeviceComposer(RequestType.ACTIVATE, deviceIdentifier, activationMode)
        }

        fun DEACTIVATE(deviceIdentifier: String): DeviceComposer {
            return DeviceComposer(RequestType.DEACTIVATE, deviceIdentifier)
        }

        fun RESOURCE(deviceIdentifier: String): DeviceComposer {
            return DeviceComposer(RequestType.RESOURCE, deviceIdentifier)
        }
    }
}
