package com.melriro.mobile.android.gateway.gatewaydetails

import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.ResultCallback

/**
 * Resolves the [GatewayDetails] a gateway request needs for a given [Identity].
 */
interface GatewayDetailsResolver {

    /**
     * @param identity The identity for which the gateway details are needed
     * @param callback [ResultCallback] called with the gateway details
     */
    fun resolve(identity: Identity, callback: ResultCallback<GatewayDetails>): Request
}
