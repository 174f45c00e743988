/*
 * Runs are kept in runs, one per listener. Both ways of ending a run, the timeout and
 * stopDeviceDetection, go through end, and only the first caller for a given run gets past its
 * check. Broadcasts and the timeout both arrive on the main thread: the receiver because it is
 * registered without a handler, and the timeout through the main-looper handler. A run's result
 * only says whether any listed address was seen. A device's name comes from the listed devices,
 * not from the broadcast.
 */
package com.norsatia.android.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.norsatia.android.devices.listeners.DsDeviceUpdateListener
import com.norsatia.android.handlers.DsResult
import com.norsatia.android.log.Log

/**
 * Finds known (paired) Bluetooth devices nearby: a detection run listens for connections and
 * discovery results for a while, then reports the end of the scan. One run per listener.
 */
object DsDeviceManager {
    private const val LOG_TAG = "DsDeviceManager"

    /**
     * Holds everything end needs to undo a run: the context that registered the receiver, the
     * receiver itself, and the posted timeout.
     */
    private class Run(val context: Context, val receiver: BroadcastReceiver, val timeout: Runnable)

    private val runs = HashMap<DsDeviceUpdateListener, Run>()

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @Suppress("DEPRECATION")
    private val adapter: BluetoothAdapter? get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * The paired devices; empty without an adapter or without the Bluetooth permission.
     */
    fun loadDevices(): List<DsDevice> = try {
        adapter?.bondedDevices?.map { DsDevice(it.address, it.name) } ?: emptyList()
    } catch (e: SecurityException) {
        Log.w(LOG_TAG, "Paired devices not readable: $e")
        emptyList()
    }

    /**
     * Starts a detection run for [listener], ending any earlier run of it. A device of [devices]
     * that connects or is discovered goes to [DsDeviceUpdateListener.onDeviceUpdated]; after
     * [timeoutMillis] the run ends with [DsDeviceUpdateListener.onScanFinished].
     */
    fun startDeviceDetection(context: Context, devices: List<DsDevice>, timeoutMillis: Long, listener: DsDeviceUpdateListener) {
        // Ends the listener's earlier run first, so its receiver and timeout cannot report into
        // the new one.
        stopDeviceDetection(context, listener)
        val appContext = context.applicationContext
        val addresses = devices.map { it.address }.toSet()
        var found = false
        // The receiver and timeout refer to run before it is built. It is assigned before either
        // is registered or posted.
        lateinit var run: Run
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                // The identity check drops a broadcast still queued after the run ended or was
                // replaced, so no callback outlives stopDeviceDetection.
                if (device.address !in addresses || synchronized(runs) { runs[listener] !== run }) return
                found = true
                // An unlisted address never reaches this point. A listed device seen again is
                // reported again.
                listener.onDeviceUpdated(DsDevice(device.address, devices.firstOrNull { it.address == device.address }?.name))
            }
        }
        val timeout = Runnable {
            // Reports only if end removed this run, so a run stopped meanwhile gets no
            // onScanFinished.
            if (end(listener, run)) {
                listener.onScanFinished(DsResult(found, if (found) null else "No known device found"))
            }
        }
        run = Run(appContext, receiver, timeout)
        synchronized(runs) { runs[listener] = run }

        val filter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED).apply { addAction(BluetoothDevice.ACTION_FOUND) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
        try {
            adapter?.startDiscovery()
        } catch (e: SecurityException) {
            Log.w(LOG_TAG, "Discovery not started: $e")
        }
        handler.postDelayed(timeout, timeoutMillis)
    }

    /**
     * Ends the detection run of [listener], if any; no callback reaches it afterwards.
     */
    fun stopDeviceDetection(context: Context, listener: DsDeviceUpdateListener) {
        val run = synchronized(runs) { runs[listener] } ?: return
        end(listener, run)
    }

    /** Ends [run] if it is still the listener's run; false when it had already ended. */
    private fun end(listener: DsDeviceUpdateListener, run: Run): Boolean {
        synchronized(runs) {
            if (runs[listener] !== run) return false
            runs.remove(listener)
        }
        // Runs outside the lock, after the map entry is gone, so a second end of the same run
        // returns false before it could unregister the receiver twice.
        handler.removeCallbacks(run.timeout)
        run.context.unregisterReceiver(run.receiver)
        try {
            adapter?.cancelDiscovery()
        } catch (e: SecurityException) {
            Log.w(LOG_TAG, "Discovery not cancelled: $e")
        }
        return true
    }
}
