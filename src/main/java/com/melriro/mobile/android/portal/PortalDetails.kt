package com.melriro.mobile.android.portal

import java.net.URL

/**
 * Instances of this class contain the URL and headers which are needed for the service to call a server-side API
 */
class PortalDetails(
    /**
     * The URL for the API server
     */
    val apiURL: URL,

    /**
     * The HTTP headers
     */
    val headers: Map<String, String>,

    /**
     * The user for which this portal is connected
     */
    val userID: String,
)
