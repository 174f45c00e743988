/*
 * Reports wall-clock changes: enable stores the callback and registers a receiver for
 * ACTION_TIME_CHANGED, and disable clears the callback and unregisters that receiver.
 */
package com.melriro.mobile.android.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class BroadcastTimeMonitor(private val context: Context) : TimeMonitor {

    private var callback: Callback<Unit>? = null
    private var receiver: TimeChangeReceiver = TimeChangeReceiver()

    override fun enable(callback: Callback<Unit>) {
        this.callback = callback
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_TIME_CHANGED))
    }

    override fun disable() {
        callback = null
        context.unregisterReceiver(receiver)
    }

    /**
     * Inner, so it reads the outer callback field; a broadcast arriving after disable finds it
     * null and does nothing.
     */
    inner class TimeChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            log.i("system time change:${System.currentTimeMillis()}")
            callback?.execute(Unit)
        }
    }

}
