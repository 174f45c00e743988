package com.norsatia.android.provider.mobile

import android.content.Context
import com.norsatia.android.provider.DsProviderPermission
import com.norsatia.android.provider.GenericProvider
import com.norsatia.android.provider.ProviderPermissionManager

/**
 * Abstract implementation of [GenericProvider]. This implementation delegates
 * permission checks to the [ProviderPermissionManager]. Extend this class to
 * create provider specific APIs.
 */
abstract class AbstractProvider<T> : GenericProvider<T> {
    /**
     * This implementation returns the required permissions of a request
     * created by [createRequest].
     *
     * @return List of permissions required by the provider.
     */
    override fun getRequiredPermissions(): List<DsProviderPermission> {
        // A new request is created on every call, so hasRequiredPermissions and
        // getMissingPermissions each build one.
        return createRequest().getRequiredPermissions()
    }

    /**
     * This implementation delegates to [ProviderPermissionManager.hasRequiredPermissions].
     *
     * @param context Application context.
     * @return Returns `true` if all required permissions are granted.
     */
    override fun hasRequiredPermissions(context: Context): Boolean {
        // The answer comes from ProviderPermissionManager applied to the request's list, not from
        // the request's own check.
        return ProviderPermissionManager.hasRequiredPermissions(context, getRequiredPermissions())
    }

    /**
     * This implementation delegates to
     * [ProviderPermissionManager.getMissingPermissions].
     *
     * @param context Application context.
     * @return List of missing permissions. The List is empty if all required
     * permissions are granted.
     */
    override fun getMissingPermissions(context: Context): List<DsProviderPermission> {
        return ProviderPermissionManager.getMissingPermissions(context,
                getRequiredPermissions())
    }
}
