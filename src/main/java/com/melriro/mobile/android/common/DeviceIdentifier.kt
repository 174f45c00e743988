package com.melriro.mobile.android.common

/**
 * Configurable device identifier resolver.
 */
interface DeviceIdentifier {

    /**
     * Resolves a device identifier.
     */
    val current: String

    /**
     * Generates a new identifier
     */
    fun refreshDeviceIdentifier(): String
}
