/*
 * Declares creating unsigned tokens and validating signatures and dates, each with an optional
 * offset.
 */
package com.melriro.mobile.android.common

interface TokenGenerator {

    fun generateUnsignedToken(subject: String, issuer: String, offset: Long?): String

    fun validate(signedToken: String, unsignedToken: String, offset: Long?): Boolean

    fun validateDates(token: String, offset: Long?): Boolean

}
