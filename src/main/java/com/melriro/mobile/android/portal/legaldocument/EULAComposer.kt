/*
 * Builds the users/{id}/eula path and sends the consent value as the acceptedTerms query
 * parameter.
 */
package com.melriro.mobile.android.portal.legaldocument

import com.melriro.mobile.android.portal.URLComposer

class EULAComposer(private val consentValue: String) : URLComposer {
    override fun createPath(userID: String): String {
        return "users/$userID/eula"
    }

    override val query: String
        get() = "acceptedTerms=$consentValue"
}
