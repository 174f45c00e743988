/*
 * Maps gender between JSON strings and User.Gender. It matches "male" and "female"
 * case-insensitively and keeps any other string verbatim as Custom.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.user.User

class GenderTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? = (value as? String)?.let {
        // "MALE" reads as Male and writes back as "male", while "Other" stays Custom("Other").
        when (it.lowercase()) {
            "male" -> User.Gender.Male()
            "female" -> User.Gender.Female()
            else -> User.Gender.Custom(it)
        }
    }

    override fun transformToJSON(value: Any?): Any? = (value as? User.Gender)?.let {
        when (it) {
            is User.Gender.Male -> "male"
            is User.Gender.Female -> "female"
            is User.Gender.Custom -> it.gender
        }
    }
}
