/*
 * Declares a provider of results of type T that creates requests, reports its required permissions
 * and turns a delivered Intent into a T.
 */
package com.norsatia.android.provider

import android.content.Context
import android.content.Intent

/**
 * Keeps the deprecated member below from raising deprecation warnings inside this interface.
 */
@Suppress("DEPRECATION")
interface GenericProvider<T> {
    fun createRequest(): GenericProviderRequest<T>
    fun hasRequiredPermissions(context: Context): Boolean
    @Deprecated("Use DsPermissionManager instead",
        replaceWith = ReplaceWith("DsPermissionManager.getMissingPermissions(context, requiredPermissions)")
    )
    fun getMissingPermissions(context: Context): List<DsProviderPermission>
    fun getRequiredPermissions(): List<DsProviderPermission>
    fun parseResult(intent: Intent): T
}
