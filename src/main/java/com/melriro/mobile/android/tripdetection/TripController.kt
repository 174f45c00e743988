/*
 * Declares starting and stopping trip recording; omitted arguments default to timestamp 0 and mode
 * null.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context

/**
 * Control trip recording.
 */
interface TripController {

    fun startTrip(context: Context, timestamp: Long = 0, mode: String? = null)

    fun stopTrip(context: Context, timestamp: Long = 0, mode: String? = null)
}
