/*
 * Resolves portal details without any authentication step. It asks EndpointResolver for the portal
 * base URL of the identity's API key, then appends the fixed SDK path. It reports details with
 * empty headers and an empty user ID. The returned NestedRequest carries the cancelled flag
 * checked in the callback.
 */
package com.melriro.mobile.android.portal

import android.net.ConnectivityManager
import com.melriro.mobile.android.common.EndpointResolver
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import java.net.URL

internal class UnauthenticatedPortalDetailResolver(
    private val endpointResolver: EndpointResolver,
    private val connectivityManager: ConnectivityManager
) : PortalDetailsResolver {

    /**
     * The version argument is not used, so the unversioned SDK path is always chosen.
     */
    override fun resolve(identity: Identity, callback: ResultCallback<PortalDetails>, version: String?): Request {

        // initializing the outcome request
        val outcomeRequest = NestedRequest()

        // resolving the api url
        outcomeRequest.childRequest = endpointResolver.resolvePortalURL(connectivityManager, identity.apiKey) { result ->

            // verifying whether the request has been cancelled
            if (outcomeRequest.cancelled) return@resolvePortalURL

            // validating the outcome
            val baseURL = result.value ?: run {
                // A missing base URL is reported as SERVER_NOT_FOUND before any URL is built, and
                // nothing else is called back.
                callback.execute(Result.Failure(NetworkException.SERVER_NOT_FOUND))
                return@resolvePortalURL
            }

            // calculating the api url
            val apiURL = URL(baseURL, "ipaid/api/sdk/")

            // notifying the results
            callback.execute(Result.Success(PortalDetails(apiURL, hashMapOf(), "")))
        }

        // done
        return outcomeRequest
    }
}
