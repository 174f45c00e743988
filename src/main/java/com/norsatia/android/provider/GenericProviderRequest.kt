/*
 * Declares a configurable update request yielding values of type T. Updates are tied to an action
 * string and go either to an in-code listener or to a BroadcastReceiver class. Success and failure
 * listeners report the outcome. Each setter and the request and cancel calls return a
 * GenericProviderRequest, so configuration and requestUpdates can be written as one chained
 * expression. A delivered Intent is turned back into a T with parseResult.
 */
package com.norsatia.android.provider

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

interface GenericProviderRequest<T> {
    fun interface OnSuccessListener {
        fun onSuccess()
    }

    fun interface OnUpdateListener<T> {
        fun onUpdate(data: T)
    }

    fun interface OnFailureListener {
        fun onFailure(error: Exception)
    }

    /**
     * The listener defaults to null, so a call can set just the action.
     */
    fun setUpdateListener(action: String, updateListener: OnUpdateListener<T>? = null): GenericProviderRequest<T>

    /**
     * Takes a receiver class, not an instance, so delivery goes to whichever receiver that class
     * names.
     */
    fun setUpdateListener(action: String, manifestReceiverClass: Class<out BroadcastReceiver>): GenericProviderRequest<T>

    fun setOnSuccessListener(onSuccessListener: OnSuccessListener): GenericProviderRequest<T>

    fun setOnFailureListener(onFailureListener: OnFailureListener): GenericProviderRequest<T>

    fun parseResult(intent: Intent): T

    fun hasRequiredPermissions(context: Context): Boolean

    @Deprecated("Use DsPermissionManager instead",
        replaceWith = ReplaceWith("DsPermissionManager.getMissingPermissions(context, requiredPermissions)")
    )
    fun getMissingPermissions(context: Context): List<DsProviderPermission>

    fun getRequiredPermissions(): List<DsProviderPermission>

    /**
     * logMessage defaults to "Provider" and may also be passed as null.
     */
    fun requestUpdates(context: Context, logMessage: String? = "Provider"): GenericProviderRequest<T>

    fun getPendingIntent(context: Context): PendingIntent

    fun cancelUpdates(context: Context, logMessage: String? = "Provider"): GenericProviderRequest<T>
}
