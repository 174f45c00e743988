/*
 * Builds a request URL by resolving an implementer's user-specific path, plus an optional query,
 * against the portal API URL; headers, body and query default to null.
 */
package com.melriro.mobile.android.portal

import java.net.URL

internal interface URLComposer {

    @Suppress("unused")
    companion object {

        val XML_REQUEST_HEADER = "X-Requested-With" to "XMLHttpRequest"

        val APP_JSON_HEADER = "Content-Type" to "application/json"
    }

    // region Accessors

    val headers: Map<String, String>?
        get() = null

    val body: ByteArray?
        get() = null

    val query: String?
        get() = null

    // endregion

    // region URLComposer

    fun createPath(userID: String): String

    fun convert(portalDetails: PortalDetails): URL? {
        // A null query adds nothing, while query "a=1" turns path "x" into "x?a=1".
        val path = "${createPath(portalDetails.userID)}${query?.let { "?$it" } ?: ""}"
        return URL(portalDetails.apiURL, path)
    }

    // endregion
}
