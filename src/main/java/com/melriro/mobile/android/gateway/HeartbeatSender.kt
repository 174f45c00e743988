package com.melriro.mobile.android.gateway

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.gateway.gatewaydetails.GatewayDetailsResolver

/**
 * Service for sending heartbeat messages to the Drivesync webservice.
 */
public class HeartbeatSender: HeartbeatSend {

    private val gatewayResolver: GatewayDetailsResolver
    private val requestManager: RequestManager

    /**
     * Instantiates a new heartbeat-sender service. Requires that a gateway-details-resolver and a request manager are
     * available from the dependency-injection container.
     */
    public constructor(): this(
            gatewayResolver = Container.gateway.findOrThrow(GatewayDetailsResolver::class.java),
            requestManager = Container.gateway.findOrThrow(RequestManager::class.java))

    /**
     * Instantiates a new heartbeat-sender service.
     * @param gatewayResolver Gateway resolver used to get the api-details for heartbeat requests
     * @param requestManager Request manager to send the heartbeat request
     */
    public constructor(gatewayResolver: GatewayDetailsResolver, requestManager: RequestManager) {
        this.gatewayResolver = gatewayResolver
        this.requestManager = requestManager
    }

    public override fun sendHeartbeat(identity: Identity, userId: String?, diagnosis: String?, callback: ResultCallback<ByteArray>) {
        // Failure is reported through the same callback as the request's own result, so callers
        // get one outcome either way.
        gatewayResolver.resolve(identity, ResultCallback { details ->
            val request = details?.value
                    ?.let { detailValue ->
                        val headers = detailValue.headers.toMutableMap()
                        // Headers are a mutable copy, so adding userID and diagnosis leaves the
                        // resolver's map unchanged.
                        if (userId != null) {
                            headers["userID"] = userId
                        }
                        if (diagnosis != null) {
                            // Header values must stay on one line, so newlines become spaces, e.g.
                            // "a\nb" is sent as "a b".
                            headers["diagnosis"] = diagnosis.replace("\n", " ")
                        }
                        // The request manager receives the caller's callback directly, so a sent
                        // request reports through it without passing back here.
                        requestManager.get(detailValue.apiURL, headers, callback)
                    }
            // If we could not resolve details, execute the callback with the failure
            if (request == null)
                // Without a throwable from the resolver, the failure falls back to
                // NetworkException.UNKNOWN.
                callback.execute(Result.Failure(details.throwable ?: NetworkException.UNKNOWN))
        })
    }

    private companion object {

        /**
         * Each call invokes the matching factory and passes the starting container, so a null or
         * wrongly typed result falls through to the parent.
         */
        private fun <T> Container.findOrThrow(clazz: Class<T>): T {
            val name = clazz.canonicalName ?: clazz.toString()
            var container: Container? = this
            while (container != null) {
                val value = container.injections[name]?.invoke(this, emptyList())
                if (clazz.isInstance(value)) {
                    return clazz.cast(value)
                }
                container = container.parent
            }
            throw InjectionException.UNDEFINED
        }

    }

}
