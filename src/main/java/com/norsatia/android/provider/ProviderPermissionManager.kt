/*
 * Provides a process-wide permission checker that forwards both checks to a replaceable
 * DsPermissionProvider, which starts as ProviderPermissionProvider.
 */
package com.norsatia.android.provider

import android.content.Context
import com.norsatia.android.provider.mobile.ProviderPermissionProvider

object ProviderPermissionManager : DsPermissionProvider {

    /**
     * Assigning a new provider changes what every later check in the process delegates to. The
     * property has no synchronization.
     */
    var permissionProvider: DsPermissionProvider = ProviderPermissionProvider()

    override fun hasRequiredPermissions(context: Context, permissions: List<DsProviderPermission>): Boolean {
        return permissionProvider.hasRequiredPermissions(context, permissions)
    }

    override fun getMissingPermissions(context: Context, permissions: List<DsProviderPermission>): List<DsProviderPermission> {
        return permissionProvider.getMissingPermissions(context, permissions)
    }
}
