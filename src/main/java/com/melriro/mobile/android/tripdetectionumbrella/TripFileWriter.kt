/*
 * Saves raw trip bytes as a file in the trips directory and logs any write failure instead of
 * throwing it. The file name joins the current device identifier, the current time in milliseconds
 * and a fixed "_3" part, and the extension depends on the content.
 */
package com.melriro.mobile.android.tripdetectionumbrella

import com.norsatia.android.log.Log
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.Directories

import java.io.File
import java.io.FileOutputStream

class TripFileWriter {
    companion object {
        private val LOG_TAG = TripFileWriter::class.java.simpleName

        internal fun writeTripData(value: ByteArray, directories: Directories, deviceIdentifier: DeviceIdentifier) {
            val tripType = TripType.fromBytes(value)
            // For example, identifier "abc" at time 1234 with unmarked content gives
            // "abc_1234_3.encrypted".
            val fileName = "${deviceIdentifier.current}_${System.currentTimeMillis()}_3.${tripType.extension}"
            Log.d(LOG_TAG, "TripDataCallback hit. File: $fileName")

            val file = File(directories.trips, fileName)

            try {
                // The use block closes the stream even if write throws, and a file that already
                // has this name is overwritten.
                FileOutputStream(file.absolutePath).use { stream ->
                    stream.write(value)
                }
                Log.d(LOG_TAG, "Wrote to disk: $fileName")
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Error writing trip to disk: $e")
            }
        }
    }

    private enum class TripType(val extension: String) {
        BETA("encrypted"),
        CRYPTRIP("cryptrip");

        companion object {
            fun fromBytes(bytes: ByteArray): TripType {
                // The bytes are decoded with the platform default charset before the markers are
                // checked.
                val content = String(bytes)
                return when {
                    // Both markers must match exactly: content that has the begin marker but ends
                    // with a trailing newline after the end marker falls back to BETA.
                    content.startsWith("-----BEGIN CRYPTO MESSAGE-----") -> TripType.CRYPTRIP.takeIf {
                        content.endsWith("-----END CRYPTO MESSAGE-----")
                    } ?: TripType.BETA
                    else -> TripType.BETA
                }
            }
        }
    }
}
