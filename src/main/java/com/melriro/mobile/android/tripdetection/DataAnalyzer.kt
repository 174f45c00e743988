package com.melriro.mobile.android.tripdetection

import android.content.Context

/**
 * Implementations collect data between a start call and the following stop call.
 */
interface DataAnalyzer {

    /**
     * Start collecting data.
     *
     * @param startTimestamp Timestamp at which to start the trip.
     */
    fun start(context: Context, startTimestamp: Long = 0, params: List<Any> = emptyList())

    fun stop(context: Context)

}
