/*
 * Builds gateway details in two asynchronous steps that share one NestedRequest. First the gateway
 * URL is looked up for the identity's API key through the connectivity manager. Then a token is
 * resolved for the identity, using the time offset stored for it. Each step returns silently if
 * the outer request was cancelled in the meantime. Success carries the URL plus Authorization and
 * deviceID headers; each failure is replaced by a fixed NetworkException code.
 */
package com.melriro.mobile.android.gateway.gatewaydetails

import android.net.ConnectivityManager
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.EndpointResolver
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.common.TimeOffsetStore
import com.melriro.mobile.android.common.TokenResolver
import com.melriro.mobile.android.gateway.NestedRequest

/**
 * Keeps no state between calls: every resolve starts again from the URL lookup.
 */
internal class TokenOffsettingGatewayDetailsResolver(
    private val tokenResolver: TokenResolver,
    private val endpointResolver: EndpointResolver,
    private val connectivityManager: ConnectivityManager,
    private val deviceIdentifier: DeviceIdentifier,
    private val offsetStore: TimeOffsetStore
) : GatewayDetailsResolver {

    /**
     * The returned request's child is swapped at each step, so it always refers to the step
     * currently in flight. The token takes the offset the portal learnt for this identity.
     */
    override fun resolve(identity: Identity, callback: ResultCallback<GatewayDetails>): Request {
        // initializing the outcome request
        val outcomeRequest = NestedRequest()

        // resolving the gateway url
        outcomeRequest.childRequest = endpointResolver.resolveGatewayURL(connectivityManager, identity.apiKey) { result ->

            // verifying whether the request has been cancelled
            if (outcomeRequest.cancelled) return@resolveGatewayURL

            // validating the outcome
            val apiURL = result.value ?: run {
                // The lookup's own throwable is not passed on; callers only ever see
                // SERVER_NOT_FOUND.
                callback.execute(Result.Failure(NetworkException.SERVER_NOT_FOUND))
                return@resolveGatewayURL
            }

            // resolving the authentication token
            outcomeRequest.childRequest = tokenResolver.resolve(identity, offsetStore[identity]) { tokenResult ->

                // verifying whether the request has been cancelled
                if (outcomeRequest.cancelled) return@resolve

                // validating the outcome
                val token = tokenResult.value ?: run {
                    // Likewise, any token error reaches the caller as INVALID_TOKEN.
                    callback.execute(Result.Failure(NetworkException.INVALID_TOKEN))
                    return@resolve
                }

                // notifying the results of the operation.
                val headers = hashMapOf("Authorization" to "Bearer $token", "deviceID" to deviceIdentifier.current)
                // A new header map is built on each call, and deviceID is read at this moment, so
                // a changed device ID shows in the next resolve. For example, token abc gives an
                // Authorization value of Bearer abc.
                callback.execute(Result.Success(GatewayDetails(apiURL, headers)))
            }
        }

        // done
        return outcomeRequest
    }
}
