package com.melriro.mobile.android.distracteddriving

import android.content.Context

import com.norsatia.android.provider.Recordable

/**
 * The distracted driving provider interface.
 */
interface DdrProvider {

    /**
     * An interface to pass provider data in a DriveSync [Recordable].
     */
    interface ProviderListener {
        /**
         * Dispatch a record with one data value.
         * @param recordable The recordable object provided by the provider.
         */
        fun dataUpdated(recordable: Recordable)
    }

    /**
     * Set the provider listener.
     * @param listener A [ProviderListener].
     */
    fun setProviderListener(listener: ProviderListener)

    /**
     * Start the provider.
     * @param context The app context.
     */
    fun start(context: Context)

    /**
     * Stop the provider.
     * @param context The app context.
     */
    fun stop(context: Context)
}
