/*
 * Maps detection status between JSON strings and DriverDetection.Status, where the wire names
 * differ from the constant names: "TRAINING" is IN_TRAINING and "DETECTION" is TRAINED.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.drivingsummary.DriverDetection

class DriverPassengerDetectionStatusTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? {
        if (value is String) {
            return when (value) {
                "TRAINING" -> DriverDetection.Status.IN_TRAINING
                "DETECTION" -> DriverDetection.Status.TRAINED
                else -> null
            }
        }
        return null
    }

    override fun transformToJSON(value: Any?): Any? {
        // The safe cast turns non-status input into null, which falls to else.
        return when (value as? DriverDetection.Status) {
            DriverDetection.Status.IN_TRAINING -> "TRAINING"
            DriverDetection.Status.TRAINED -> "DETECTION"
            else -> null
        }
    }
}
