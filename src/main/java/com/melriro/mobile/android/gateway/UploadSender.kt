/*
 * Sends an upload in two chained asynchronous steps: the identity's gateway details are resolved,
 * then the bytes are posted with those details' headers. Both steps hang off one NestedRequest,
 * whose child is replaced when the post starts, and the caller gets that NestedRequest back. A
 * failure of either step reaches the callback as Result.Failure.
 */
package com.melriro.mobile.android.gateway

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.gateway.gatewaydetails.GatewayDetailsResolver
import java.net.URL

/**
 * Uploads a file to the mobile gateway: one POST of the raw bytes to `trips/<filename>` under the
 * gateway URL resolved for the identity.
 */
public class UploadSender(
    private val identity: Identity,
    private val gatewayResolver: GatewayDetailsResolver,
    private val requestManager: RequestManager
) : UploadRequest {

    /**
     * Resolves the gateway-details resolver and the request manager from the dependency-injection
     * container.
     */
    public constructor(identity: Identity) : this(
            identity,
            Container.gateway.findOrThrow(GatewayDetailsResolver::class.java),
            Container.gateway.findOrThrow(RequestManager::class.java))

    public override fun upload(filename: String, data: ByteArray, callback: ResultCallback<Unit>): Request {
        val outcomeRequest = NestedRequest()
        // A cancel that lands before the details arrive ends the upload without any callback.
        outcomeRequest.childRequest = gatewayResolver.resolve(identity) { details ->
            if (outcomeRequest.cancelled) return@resolve
            val detailValue = details?.value ?: run {
                // The resolver's own error is passed on; NetworkException.UNKNOWN is used only
                // when it gave none.
                callback.execute(Result.Failure(details?.throwable ?: NetworkException.UNKNOWN))
                return@resolve
            }
            // Map plus pair builds a new map, replacing any Content-Type the gateway headers
            // already had.
            val headers = detailValue.headers + ("Content-Type" to "application/octet-stream")
            // Standard URL resolution: a base path ending in /api/ gives /api/trips/name, while
            // one ending in /api gives /trips/name.
            outcomeRequest.childRequest = requestManager.post(URL(detailValue.apiURL, "trips/$filename"), data, headers) { result ->
                val throwable = result.throwable
                // Only the throwable decides; a result without one counts as success.
                callback.execute(if (throwable != null) Result.Failure(throwable) else Result.Success(Unit))
            }
        }
        return outcomeRequest
    }
}
