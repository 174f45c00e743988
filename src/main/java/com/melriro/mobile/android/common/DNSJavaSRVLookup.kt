/*
 * Resolves an SRV query into an http or https URL on a background coroutine, reporting the outcome
 * only through the callback. resolveQuery checks connectivity, runs a dnsjava lookup that
 * prepareLookup points at the active network's DNS servers, builds a URL from the first record,
 * and reports TimedOut after 30 seconds.
 */
package com.melriro.mobile.android.common

import android.net.ConnectivityManager
import android.os.Build
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.SRVRecord
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.TextParseException
import org.xbill.DNS.Type

/**
 * SRV lookup using dnsjava.
 */
internal class DNSJavaSRVLookup : SRVLookup {

    /**
     * SupervisorJob keeps one failed lookup from cancelling the scope for later ones, and
     * Dispatchers.IO suits the blocking DNS call.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * In milliseconds, so 30 seconds per lookup.
     */
    private val JOB_TIMEOUT: Long = 30000

    override fun resolveQuery(
            connectivityManager: ConnectivityManager,
            query: String,
            callback: ResultCallback<URL>
    ): Request {

        this.coroutineScope.launch {
            val job = withTimeoutOrNull(JOB_TIMEOUT) {

                // Without a connected network the callback gets UnableToResolveURI and no query is
                // sent.
                if (!this@DNSJavaSRVLookup.isNetworkAvailable(connectivityManager)) {
                    callback.execute(Result.Failure(EndpointResolverException.UnableToResolveURI()))
                    return@withTimeoutOrNull
                }

                val result = try {

                    val srvLookup = Lookup(query, Type.SRV)
                    ResolverConfig.refresh()
                    // This default resolver stays in use unless prepareLookup replaces it.
                    srvLookup.setResolver(ExtendedResolver())

                    this@DNSJavaSRVLookup.prepareLookup(connectivityManager, srvLookup)

                    val records = srvLookup.run()
                    if (records != null && records.isNotEmpty()) {
                        val record = records[0] as SRVRecord
                        var hostName = record.target.toString()
                        // Drops the trailing root dot, so "api.example.com." becomes
                        // "api.example.com".
                        hostName = hostName.replaceFirst("\\.$".toRegex(), "")
                        val port = record.port

                        // Only the last three digits of the port matter: 443 and 8443 give https,
                        // while 80 and 8080 give http.
                        val protocol: String = if (port % 1000 == 443) {
                            "https"
                        } else {
                            "http"
                        }

                        val url = URL(protocol, hostName, port, "")
                        Result.Success(url)

                    } else {
                        callback.execute(Result.Failure(EndpointResolverException.NoData()))
                        return@withTimeoutOrNull
                    }

                } catch (e: TextParseException) {
                    Result.Failure(EndpointResolverException.UnableToResolveURI())

                } catch (e: ArrayIndexOutOfBoundsException) {
                    Result.Failure(EndpointResolverException.UnableToResolveURI())
                }

                // If the timeout expired during the blocking run(), this block is no longer
                // active, so the result is dropped and only TimedOut is reported.
                if (isActive) {
                    callback.execute(result)
                }

            }

            // withTimeoutOrNull yields null only on timeout; the early returns yield Unit, so
            // their failures are not followed by TimedOut.
            if (job == null) {
                callback.execute(Result.Failure(EndpointResolverException.TimedOut()))
            }

        }

        // Returned before the launched lookup finishes.
        return EmptyRequest()
    }

    /**
     * Configures the lookup to use the DNS servers of the active network.
     */
    private fun prepareLookup(connectivityManager: ConnectivityManager, lookup: Lookup) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val linkProperties = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
        linkProperties ?: return

        val nameServers = linkProperties.dnsServers
        // One SimpleResolver per DNS server of the active network, joined into one
        // ExtendedResolver.
        val resolvers = nameServers.map {
            val simpleResolver = SimpleResolver()
            simpleResolver.setAddress(it)
            simpleResolver
        }
        lookup.setResolver(ExtendedResolver(resolvers.toTypedArray()))
    }

    private fun isNetworkAvailable(connectivityManager: ConnectivityManager): Boolean {
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }
}
