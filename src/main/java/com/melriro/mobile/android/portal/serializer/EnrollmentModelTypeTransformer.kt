/*
 * Maps enrollment model types between JSON strings and User.EnrollmentModelType with identical
 * spelling; unknown or non-string input reads as null.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.user.User

class EnrollmentModelTypeTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? = (value as? String)?.let {
        when (it) {
            "MOBILE_FLEXIBLE" -> User.EnrollmentModelType.MOBILE_FLEXIBLE
            "MOBILE_WITH_VEHICLE_IDENTIFIER" -> User.EnrollmentModelType.MOBILE_WITH_VEHICLE_IDENTIFIER
            "OBD" -> User.EnrollmentModelType.OBD
            else -> null
        }
    }

    override fun transformToJSON(value: Any?): Any? = (value as? User.EnrollmentModelType)?.let {
        // This when has no else, so a new constant must be added here to compile, and to the read
        // side to parse.
        when (it) {
            User.EnrollmentModelType.MOBILE_FLEXIBLE -> "MOBILE_FLEXIBLE"
            User.EnrollmentModelType.MOBILE_WITH_VEHICLE_IDENTIFIER -> "MOBILE_WITH_VEHICLE_IDENTIFIER"
            User.EnrollmentModelType.OBD -> "OBD"
        }
    }
}
