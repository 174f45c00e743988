/*
 * Life cycle of a record source: start with a context, then stop, while isStarted tells which
 * state it is in.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context

/**
 * A source of records that reports each one to its [ProviderListener] between start and stop.
 */
interface Provider {
    fun start(context: Context)
    fun stop()
    fun setProviderListener(listener: ProviderListener?)
    fun isStarted(): Boolean
}
