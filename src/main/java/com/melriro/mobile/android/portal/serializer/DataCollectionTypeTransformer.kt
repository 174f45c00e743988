/*
 * Maps the data collection type between its JSON string and User.DataCollectionType. Matching is
 * exact and case-sensitive, and unknown or non-string input gives null.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.user.User

class DataCollectionTypeTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? = (value as? String)?.let {
        when (it) {
            "OBD" -> User.DataCollectionType.OBD
            "MOBILE" -> User.DataCollectionType.MOBILE
            else -> null
        }
    }

    /**
     * This when has no else, so a new constant needs a branch here.
     */
    override fun transformToJSON(value: Any?): Any? = (value as? User.DataCollectionType)?.let {
        when (it) {
            User.DataCollectionType.OBD -> "OBD"
            User.DataCollectionType.MOBILE -> "MOBILE"
        }
    }
}
