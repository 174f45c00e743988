package com.norsatia.android.trips

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.common.common
import com.melriro.mobile.android.portal.device.Device
import com.melriro.mobile.android.portal.device.DeviceService

internal object DsRecordingPhone {

    /**
     * Last device seen from activate or fetch. It is set to null when a deactivate callback runs,
     * whatever its result.
     */
    private var currentDevice: Device? = null

    /**
     * Attempts to activate this device on the Gateway.
     *
     * @param identity The device identity
     * @param activationMode Provides additional information as to how the activation was done
     */
    fun activateDevice(
        identity: Identity?,
        activationMode: DeviceService.ActivationMode,
        callback: ResultCallback<Device?>
    ) {
        // With a null identity nothing is sent, and the callback is never invoked.
        identity?.let { it ->
            DeviceService(it).activate(activationMode) { result ->
                currentDevice = result.value
                callback.execute(result)
            }
        }
    }

    /**
     * Fetches the current status of the device from the Gateway
     */
    fun getDeviceStatus(identity: Identity?, callback: ResultCallback<Device?>) {
        identity?.let { it ->
            DeviceService(it).fetch { result ->
                currentDevice = result.value
                callback.execute(result)
            }
        }
    }

    /**
     * False until activate or fetch has stored a device with data collection active.
     */
    fun isDeviceActive(): Boolean = currentDevice?.dataCollectionIsActive ?: false

    fun disableDevice(identity: Identity?) {
        identity?.let { it ->
            DeviceService(it).deactivate { currentDevice = null }
        }
    }

    /**
     * Walks from Container.common up through its parents, and the first container whose injection
     * yields a DeviceIdentifier wins. The injection is always invoked with common and an empty
     * argument list. If none yields one, InjectionException.UNDEFINED is thrown.
     */
    fun getDeviceId(): DeviceIdentifier {
        val common = Container.common
        val args = arrayOf<Any?>()
        // Injections are looked up by the canonical class name, walking up the container chain
        val key = DeviceIdentifier::class.java.canonicalName ?: DeviceIdentifier::class.java.toString()
        var container: Container? = common
        while (container != null) {
            @Suppress("UNCHECKED_CAST")
            val injection = container.injections[key] as ((Any?, Any?) -> Any?)?
            val identifier = injection?.invoke(common, args.asList()) as? DeviceIdentifier
            if (identifier != null) {
                return identifier
            }
            container = container.parent
        }
        throw InjectionException.UNDEFINED
    }
}
