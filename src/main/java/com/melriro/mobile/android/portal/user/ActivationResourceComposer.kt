package com.melriro.mobile.android.portal.user

import com.melriro.mobile.android.portal.PortalDetails
import com.melriro.mobile.android.portal.URLComposer
import java.net.URL
import java.net.URLEncoder

/**
 * ActivationResourceComposer hosts the path values that will be converted into a URL
 *
 * @property activationId is the ID passed to the service to represent an activation event
 * @property activationCode is the code passed to the service for validation of an activation event
 * @property emailAddress is the email address to be associated with the activation event
 * @property jwtSub is the user's external reference ID
 * @property deviceId is the device UUID to be registered with a user during an activation event
 */
class ActivationResourceComposer(
    private val activationId: String,
    private val activationCode: String,
    private val emailAddress: String,
    private val jwtSub: String? = null,
    private val deviceId: String) : URLComposer {

    /**
     * Parameter order is fixed. displayName reuses the email address, and accountId carries
     * jwtSub.
     */
    override val query: String
        get() = "activationId=${encode(activationId)}&activationCode=${encode(activationCode)}" +
                "&email=${encode(emailAddress)}&accountId=${encode(jwtSub)}" +
                "&displayName=${encode(emailAddress)}&phoneIdentifier=${encode(deviceId)}"

    override fun convert(portalDetails: PortalDetails): URL {
        // The query is appended by hand. URL resolves the relative path against apiURL, replacing
        // its last segment unless apiURL ends with a slash.
        val path = "${createPath("")}?${query}"
        return URL(portalDetails.apiURL, path)
    }

    /**
     * userID is ignored, so every call yields the same path.
     */
    override fun createPath(userID: String): String {
        return "activation"
    }

    // Query values are escaped so they cannot add or alter parameters; null is sent as "null"
    private fun encode(value: String?): String = URLEncoder.encode(value.toString(), "UTF-8")
}
