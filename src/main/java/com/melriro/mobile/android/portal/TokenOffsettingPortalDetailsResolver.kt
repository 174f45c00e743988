package com.melriro.mobile.android.portal

import android.net.ConnectivityManager
import com.melriro.mobile.android.common.EndpointResolver
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.common.TimeOffsetStore
import com.melriro.mobile.android.common.TokenResolver
import java.net.URL
import java.util.Date

internal class TokenOffsettingPortalDetailsResolver(
    private val tokenResolver: TokenResolver,
    private val endpointResolver: EndpointResolver,
    private val connectivityManager: ConnectivityManager,
    private val userIdentifier: UserIdentifier,
    private val offsetStore: TimeOffsetStore
) : PortalDetailsResolver {

    /**
     * The returned request's child is swapped at each step, so it always refers to the step
     * currently in flight.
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
                callback.execute(Result.Failure(NetworkException.SERVER_NOT_FOUND))
                return@resolvePortalURL
            }

            // calculating the api url
            val apiURL = if (version == null || version.isEmpty()) {
                URL(baseURL, "ipaid/api/sdk/")
            } else {
                URL(baseURL, "ipaid/api/$version/sdk/")
            }

            // resolving the authentication token
            outcomeRequest.childRequest = resolveOffsetting(identity, apiURL, offsetStore[identity], callback = callback)
        }

        // done
        return outcomeRequest
    }

    private fun resolveOffsetting(
        identity: Identity,
        apiURL: URL,
        offset: Long?,
        shouldRetry: Boolean = true,
        callback: ResultCallback<PortalDetails>
    ): Request {
        // initializing the outcome request
        val outcomeRequest = NestedRequest()

        // resolving the authentication token
        outcomeRequest.childRequest = tokenResolver.resolve(identity, offset) { result ->

            // verifying whether the request has been cancelled
            if (outcomeRequest.cancelled) return@resolve

            // validating the outcome
            val token = result.value ?: run {
                // Any token failure is reported as INVALID_TOKEN; the underlying cause is dropped.
                callback.execute(Result.Failure(NetworkException.INVALID_TOKEN))
                return@resolve
            }

            // preparing the credential header.
            val headers = hashMapOf("Authorization" to "Bearer $token")

            // identifying the user and resuming the operation
            outcomeRequest.childRequest = userIdentifier.identify(identity, apiURL, headers) { uidResult ->

                // verifying whether the request has been cancelled
                if (outcomeRequest.cancelled) return@identify

                // validating the outcome
                val uid = uidResult.value
                if (uid == null) {
                    val error = uidResult.throwable
                    val networkError = error as? NetworkException
                    val errorDate = networkError?.date

                    // Only a 401 that carries a server date triggers a retry, and only once: the
                    // retry passes shouldRetry = false, so a second 401 is reported instead of
                    // looping.
                    if (shouldRetry && networkError != null && errorDate != null && networkError.reason == NetworkException.Reason.INVALID_STATUS_CODE && networkError.statusCode == 401) {

                        // calculating the time offset between the local client and the server.
                        val offset = errorDate.time - Date().time

                        // setting the offset for the given identity.
                        offsetStore[identity] = offset

                        // resuming the operation with the newly calculated offset.
                        outcomeRequest.childRequest = resolveOffsetting(identity, apiURL, offsetStore[identity], false, callback)

                    } else {

                        // A failure without a throwable is still reported, as UNKNOWN.
                        callback.execute(Result.Failure(error ?: NetworkException.UNKNOWN))
                    }
                    return@identify
                }

                // notifying the results of the operation.
                callback.execute(Result.Success(PortalDetails(apiURL, headers, uid)))
            }
        }

        // done
        return outcomeRequest
    }
}
