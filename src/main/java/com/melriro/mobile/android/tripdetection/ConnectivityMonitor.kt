package com.melriro.mobile.android.tripdetection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.JvmField

class ConnectivityMonitor : Monitor() {
    /**
     * Record last State posted by connectivity
     */
    @JvmField
    var lastWifiState = NetworkInfo.State.UNKNOWN

    /**
     * Milliseconds to wait after a disconnect before checking again; 90000 is 1.5 minutes.
     * Writable so tests can shorten it.
     */
    @VisibleForTesting
    var DELAY_BEFORE_ADVERTISING = 90000L

    /** The pending check after a disconnect; stop cancels it. */
    private var delayedJob: Job? = null

    /**
     * Set the receiving adapter directly. To be used by tests.
     *
     * @param receiver
     */
    @VisibleForTesting
    fun setReceiver(receiver: BroadcastReceiver?) {
        mReceiver = receiver
    }

    override fun start(context : Context, timestamp : Long, params : List<Any>) {
        val filter = IntentFilter()
        for (action in getIntentFilterActions()) {
            filter.addAction(action)
        }
        // Built and registered under mLock, the same lock stop takes before unregistering.
        synchronized(mLock) {
            mReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    log.i("Connectivity receiver, isSticky: " + isInitialStickyBroadcast)
                    // Ignore the sticky broadcast delivered on registration
                    if (!isInitialStickyBroadcast) {
                        this@ConnectivityMonitor.onReceive(intent)
                    }
                }
            }
            context.registerReceiver(mReceiver, filter)
        }
    }

    @Synchronized
    override fun stop(context : Context) {
        synchronized(mLock) {
            if (mReceiver != null) {
                // The null check lets stop run twice, or before start, without unregistering
                // anything.
                context.unregisterReceiver(mReceiver)
                mReceiver = null
            }
            delayedJob?.cancel()
            lastWifiState = NetworkInfo.State.UNKNOWN
        }
    }

    fun onReceive(intent: Intent) {
        // Only the first disconnect in a row schedules a check; repeats while already DISCONNECTED
        // do nothing. Any other intent, or missing callbacks, resets the state to UNKNOWN.
        if (mMonitorCallbacks != null && isDisconnectionEvent(intent)) {
            if ( lastWifiState != NetworkInfo.State.DISCONNECTED) {
                lastWifiState = NetworkInfo.State.DISCONNECTED
                // delay the advertising for 1.5 minutes
                delayedMotionDetected()
            }
        } else
            lastWifiState = NetworkInfo.State.UNKNOWN
    }

    /**
     * Launches a coroutine that checks for motion after [DELAY_BEFORE_ADVERTISING] milliseconds.
     */
    protected fun delayedMotionDetected() {
        delayedJob = CoroutineScope(Dispatchers.IO).launch {
            delay(DELAY_BEFORE_ADVERTISING)
            // The state is read again after the delay, so any non-disconnect intent arriving
            // meanwhile suppresses the callback.
            detectMotion()
        }
    }

    /**
     *  If last record is an disconnection (we woke up)
     *  then notify of motion detection
     *
     */
    @VisibleForTesting
    fun detectMotion() {
        if ( lastWifiState == NetworkInfo.State.DISCONNECTED) {
            log.i("Connectivity Calling MoM because we woke up")
            mMonitorCallbacks?.onMotionDetected(this, 2)
        }
    }

    private fun isDisconnectionEvent(intent: Intent): Boolean {
        // Only Wi-Fi network state changes can count; any other action returns false.
        if (intent.action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
            // A Wi-Fi network state change counts only when it reports DISCONNECTED
            return intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)!!.state == NetworkInfo.State.DISCONNECTED
        }
        return false
    }

    override fun getIntentFilterActions(): Array<String> = arrayOf(WifiManager.NETWORK_STATE_CHANGED_ACTION)
}
