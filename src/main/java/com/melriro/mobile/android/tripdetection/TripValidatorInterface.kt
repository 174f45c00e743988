/*
 * Start and stop hooks for one validator, each given a Context; start reports a Status.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context

/**
 * Package name: com.melriro.mobile.android.tripdetection
 */
internal interface TripValidatorInterface {
    fun start(context: Context): Status

    fun stop(context: Context)
}
