/*
 * Supplies a device ID that lasts across restarts by keeping it in a ".device" file under
 * directories.root and caching it in a companion field. Because every instance shares that field,
 * once it is set, current returns it whatever directories an instance was given.
 */
package com.melriro.mobile.android.common

import androidx.annotation.VisibleForTesting
import java.io.File
import java.util.UUID

class PersistentComposedDeviceIdentifier(private val directories: Directories) : DeviceIdentifier {

    override val current: String get() {
        var deviceId = DEVICE_IDENTIFIER
        if (deviceId == null) {
            val file = File(directories.root, ".device")
            if (file.exists()) {
                // The stored text is used exactly as read, with no trimming.
                deviceId = file.readText()
            } else {
                // Removing the dashes leaves 32 hex characters; for example,
                // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
                deviceId = UUID.randomUUID().toString().replace("-", "")
            }

            if (!file.exists()) {
                // createNewFile throws an IOException if directories.root does not exist.
                file.createNewFile()
                file.appendText(deviceId)
            }

            DEVICE_IDENTIFIER = deviceId
        }
        return deviceId
    }

    override fun refreshDeviceIdentifier(): String {
        val file = File(directories.root, ".device")
        if (file.exists()) {
            file.delete()
        }

        // Clearing the cache after deleting the file makes current create and store a new ID.
        DEVICE_IDENTIFIER = null
        return current
    }

    companion object {
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        var DEVICE_IDENTIFIER: String? = null
    }

}
