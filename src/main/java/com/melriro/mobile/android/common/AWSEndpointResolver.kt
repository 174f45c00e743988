/*
 * Turns an API key into a portal or gateway URL by building an SRV query name from it. A URL
 * already held in the store under that query is answered at once; otherwise a DNS SRV lookup runs
 * and its URL is cached under the same query. The two public resolve methods differ only in which
 * Endpoint they hand to the shared private path.
 */
package com.melriro.mobile.android.common

import android.net.ConnectivityManager
import java.net.URL

class AWSEndpointResolver(private val srvLookup: SRVLookup,
                          private val urlStore: URLStore
) : EndpointResolver {

    enum class Endpoint {
        PORTAL {
            override val service = "drivesync-api"
        },
        GATEWAY {
            override val service = "mobile-gw"
        };

        abstract val service: String

        /**
         * A key that starts with a lowercase i selects the dev domain, and any other key selects
         * the prod domain.
         */
        private fun isDev(apiKey: String) = apiKey.startsWith("i")

        /**
         * For key abc and PORTAL, this yields _abc._drivesync-api._tcp followed by the prod
         * domain.
         */
        fun getQuery(apiKey: String): String {
            return if (isDev(apiKey)) {
                "_$apiKey._$service._tcp.eds.eng-dev.cloud.telematics.example"
            } else {
                "_$apiKey._$service._tcp.eds.eng-prod.cloud.telematics.example"
            }
        }
    }

    override fun resolvePortalURL(connectivityManager: ConnectivityManager,
                                  apiKey: String,
                                  callback: ResultCallback<URL>): Request {
        return resolveURL(connectivityManager, apiKey, Endpoint.PORTAL, callback)
    }

    override fun resolveGatewayURL(connectivityManager: ConnectivityManager,
                                   apiKey: String,
                                   callback: ResultCallback<URL>): Request {
        return resolveURL(connectivityManager, apiKey, Endpoint.GATEWAY, callback)
    }

    private fun resolveURL(connectivityManager: ConnectivityManager,
                           apiKey: String,
                           endpoint: Endpoint,
                           callback: ResultCallback<URL>): Request {
        val query = endpoint.getQuery(apiKey)
        // On a cache hit the callback runs synchronously, and the returned request has nothing to
        // cancel.
        urlStore.get(query)?.let {
            callback.execute(Result.Success(it))
            return EmptyRequest()
        }
        return srvLookup.resolveQuery(connectivityManager, query) {
            if (it.throwable != null) {
                callback.execute(it)
            }
            // Only a non-null value is written to the store, so a failed lookup leaves the cache
            // empty and is retried next time.
            it.value?.let { url ->
                urlStore.set(query, url)
                callback.execute(Result.Success(url))
            }
        }
    }

}
