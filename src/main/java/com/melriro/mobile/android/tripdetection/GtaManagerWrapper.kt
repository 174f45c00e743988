/*
 * Declares the trip controller contract: enabling with trip start, end and data callbacks,
 * disabling, an optional status callback, and adding external monitors.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context

import com.melriro.mobile.android.common.Callback

import java.util.Date

interface GtaManagerWrapper : TripController {

    val isEnabled: Boolean

    fun enable(
        context: Context,
        tripStartCallback: Callback<Date>,
        tripEndCallback: Callback<Date>,
        tripDataCallback: Callback<ByteArray>,
    )

    fun disable(context: Context)

    var tripStatusCallback: Callback<Status>?

    fun addMonitor(externalMonitor: ExternalMonitor)
}
