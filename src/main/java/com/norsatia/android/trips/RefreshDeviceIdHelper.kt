/*
 * Wraps a DeviceIdentifier to refresh or read the device ID. The public constructor pulls the
 * identifier from the tdu container and its parents, and throws InjectionException when none of
 * them yields one.
 */
package com.norsatia.android.trips

import androidx.annotation.VisibleForTesting
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.InjectionException

class RefreshDeviceIdHelper @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE) internal constructor(private val deviceIdentifier: DeviceIdentifier) {

    @Throws(InjectionException::class)
    constructor() : this(Container.tdu.inject())

    fun refreshDeviceId(): String {
        return deviceIdentifier.refreshDeviceIdentifier()
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getCurrentIdentifier(): String {
        return deviceIdentifier.current
    }

}
