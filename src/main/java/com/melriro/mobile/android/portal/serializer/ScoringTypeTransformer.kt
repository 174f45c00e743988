/*
 * Maps scoring types between the strings "IMS" and "WTW" and User.ScoringType; matching is exact,
 * and other input reads as null.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.user.User

class ScoringTypeTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? = (value as? String)?.let {
        when (it) {
            "IMS" -> User.ScoringType.IMS
            "WTW" -> User.ScoringType.WTW
            else -> null
        }
    }

    override fun transformToJSON(value: Any?): Any? = (value as? User.ScoringType)?.let {
        // This when has no else, so a new constant needs a branch here.
        when (it) {
            User.ScoringType.IMS -> "IMS"
            User.ScoringType.WTW -> "WTW"
        }
    }
}
