/*
 * Declares a chainable request for activity updates that narrows the generic request methods to
 * return DsActivityRequest. Listener, interval and transition setters, requestUpdates and
 * cancelUpdates all return the request, so calls can be chained.
 */
package com.norsatia.android.provider.activity

import android.content.BroadcastReceiver
import android.content.Context

import com.norsatia.android.provider.GenericProviderRequest

interface DsActivityRequest : GenericProviderRequest<DsActivity> {
    /**
     * These nested listener types are separate from the GenericProviderRequest listeners that the
     * setters below accept.
     */
    interface OnSuccessListener {
        fun onSuccess()
    }

    interface OnFailureListener {
        fun onFailure(error: Exception)
    }

    override fun setOnSuccessListener(onSuccessListener: GenericProviderRequest.OnSuccessListener): DsActivityRequest
    override fun setOnFailureListener(onFailureListener: GenericProviderRequest.OnFailureListener): DsActivityRequest
    fun setUpdateInterval(interval: Long): DsActivityRequest
    /**
     * Updates for an action go either to an in-process listener, which may be null, or to a
     * receiver class declared in the manifest.
     */
    override fun setUpdateListener(
        action: String,
        updateListener: GenericProviderRequest.OnUpdateListener<DsActivity>?
    ): DsActivityRequest
    override fun setUpdateListener(
        action: String,
        manifestReceiverClass: Class<out BroadcastReceiver>
    ): DsActivityRequest
    override fun requestUpdates(context: Context, logMessage: String?): DsActivityRequest
    override fun cancelUpdates(context: Context, logMessage: String?): DsActivityRequest
    /**
     * Registers a single direction of a transition for one type; addTransitions takes separate
     * enter and exit flags.
     */
    fun addTransition(activityType: DsActivityType, isEnter: Boolean): DsActivityRequest
    fun addTransitions(
        activityType: DsActivityType,
        isEnter: Boolean,
        isExit: Boolean
    ): DsActivityRequest
}
