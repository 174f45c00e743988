/*
 * Declares how gateway and portal URLs are resolved from an API key, each call taking a
 * ConnectivityManager and URL ResultCallback and returning a Request.
 */
package com.melriro.mobile.android.common

import android.net.ConnectivityManager
import java.net.URL

interface EndpointResolver {

    fun resolveGatewayURL(connectivityManager: ConnectivityManager,
                          apiKey: String,
                          callback: ResultCallback<URL>): Request

    fun resolvePortalURL(connectivityManager: ConnectivityManager,
                         apiKey: String,
                         callback: ResultCallback<URL>): Request
}
