package com.melriro.mobile.android.portal

import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.ResultCallback

/**
 * Interface used by [SerializableService] to resolve a [PortalDetails] instance for a given [Identity]
 */
interface PortalDetailsResolver {

    /**
     * Returns a [PortalDetails] instance for the given [Identity]
     *
     * @param identity The identity for which the [PortalDetails] is needed
     * @param callback [ResultCallback] called with the portal details
     * @param version (optional) The API version to use
     */
    fun resolve(identity: Identity, callback: ResultCallback<PortalDetails>, version: String? = null): Request
}
