/*
 * Declares resolving a query string to a URL, delivered through a callback.
 */
package com.melriro.mobile.android.common

import android.net.ConnectivityManager

import java.net.URL

interface SRVLookup {

    fun resolveQuery(connectivityManager: ConnectivityManager, query: String, callback: ResultCallback<URL>): Request

}
