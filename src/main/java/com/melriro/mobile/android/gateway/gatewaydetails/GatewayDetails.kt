package com.melriro.mobile.android.gateway.gatewaydetails

import java.net.URL

/**
 * The URL and headers needed to call the mobile gateway.
 */
class GatewayDetails(
    /**
     * The gateway's URL, as its SRV record gives it
     */
    val apiURL: URL,

    /**
     * The HTTP headers
     */
    val headers: Map<String, String>,
)
