/*
 * Keeps at most one broadcast receiver per detector, registered on the application context with
 * the filter the subclass supplies. registerReceiver refuses a second registration while one is
 * held. unregisterReceiver clears the field so the detector can register again. Each incoming
 * intent whose action matches the filter is passed to onBroadcastReceived.
 */
package com.melriro.mobile.android.distracteddriving

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.annotation.CallSuper

import com.norsatia.android.log.Log

/**
 * An abstract detector that implements a [BroadcastReceiver].
 */
@SuppressWarnings("WeakerAccess")
abstract class AbstractDdrReceiverDetector(recordType: Int) : DdrDetector(recordType) {

    /**
     * Null whenever no receiver is registered; both methods use it as their guard.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    @CallSuper
    fun registerReceiver(context: Context): Boolean {
        if (broadcastReceiver != null) {
            Log.e(LOG_TAG, "${this.javaClass.simpleName} broadcast receiver already registered")
            return false
        }

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // getIntentFilter is called again for each broadcast, so subclasses should return
                // the same actions every time.
                for (action in getIntentFilter().actionsIterator()) {
                    if (intent.action == action) {
                        onBroadcastReceived(context, action, intent)
                    }
                }
            }
        }
        Log.d(LOG_TAG, "Register ${this.javaClass.simpleName} broadcast receiver")
        // Registers on the application context; unregisterReceiver uses the application context
        // too, so the two calls match.
        context.applicationContext.registerReceiver(broadcastReceiver, getIntentFilter())
        return true
    }

    @CallSuper
    fun unregisterReceiver(context: Context): Boolean {
        if (broadcastReceiver != null) {
            Log.d(LOG_TAG, "Unregister ${this.javaClass.simpleName} broadcast receiver")
            context.applicationContext.unregisterReceiver(broadcastReceiver)
            broadcastReceiver = null
        }
        // Returns true even when nothing was registered, so a repeated stop is harmless.
        return true
    }

    /**
     * @return The intent filter with actions to be listened for by the [BroadcastReceiver].
     */
    abstract fun getIntentFilter(): IntentFilter

    /**
     * A broadcast has been received that has a matching action according to the intent filter.
     */
    abstract fun onBroadcastReceived(context: Context, action: String, intent: Intent)

    companion object {
        private val LOG_TAG = AbstractDdrReceiverDetector::class.java.simpleName
    }
}
