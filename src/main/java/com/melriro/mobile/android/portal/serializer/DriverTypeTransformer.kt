/*
 * Maps driver types between JSON strings and User.DriverType with identical spelling on both
 * sides; unknown or non-string input reads as null.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.user.User

class DriverTypeTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? = (value as? String)?.let {
        // Matching is exact and case-sensitive, so "commuter" reads as null.
        when (it) {
            "WEEKEND_DRIVER" -> User.DriverType.WEEKEND_DRIVER
            "OCCASIONAL_DRIVER" -> User.DriverType.OCCASIONAL_DRIVER
            "FREQUENT_DRIVER" -> User.DriverType.FREQUENT_DRIVER
            "COMMUTER" -> User.DriverType.COMMUTER
            "PROFESSIONAL_DRIVER" -> User.DriverType.PROFESSIONAL_DRIVER
            else -> null
        }
    }

    override fun transformToJSON(value: Any?): Any? = (value as? User.DriverType)?.let {
        // This when has no else, so every constant must be listed; a new constant needs a branch
        // here and one on the read side.
        when (it) {
            User.DriverType.WEEKEND_DRIVER -> "WEEKEND_DRIVER"
            User.DriverType.OCCASIONAL_DRIVER -> "OCCASIONAL_DRIVER"
            User.DriverType.FREQUENT_DRIVER -> "FREQUENT_DRIVER"
            User.DriverType.COMMUTER -> "COMMUTER"
            User.DriverType.PROFESSIONAL_DRIVER -> "PROFESSIONAL_DRIVER"
        }
    }
}
