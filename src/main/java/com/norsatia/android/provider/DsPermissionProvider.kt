/*
 * Checks a list of provider permissions against a context, either as one yes-or-no answer or as
 * the sublist still missing.
 */
package com.norsatia.android.provider

import android.content.Context

interface DsPermissionProvider {
    fun hasRequiredPermissions(context: Context, permissions: List<DsProviderPermission>): Boolean
    fun getMissingPermissions(context: Context, permissions: List<DsProviderPermission>): List<DsProviderPermission>
}
