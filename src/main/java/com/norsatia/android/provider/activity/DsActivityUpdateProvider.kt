/*
 * Subscribes a context to activity recognition results delivered as a shared flow; the interval
 * defaults to 3000, and the result may be null.
 */
package com.norsatia.android.provider.activity

import android.content.Context

import com.google.android.gms.location.ActivityRecognitionResult

import kotlinx.coroutines.flow.SharedFlow

interface DsActivityUpdateProvider {
    fun subscribeToActivityRecognition(
        context: Context,
        updateInterval: Long = UPDATE_INTERVAL
    ): SharedFlow<ActivityRecognitionResult>?

    companion object {
        private const val UPDATE_INTERVAL = 3000L
    }
}
