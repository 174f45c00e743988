/*
 * Decides whether a trip is valid by looking for a known device nearby. start resets the state and
 * schedules a scan after a delay. A device update during a scan validates the trip at once. A scan
 * that ends with no device schedules another attempt until the retry cap is reached, and then the
 * trip is discarded. The outcome goes to the callback listener, and stop makes later scan
 * callbacks do nothing.
 */
package com.melriro.mobile.android.tripdetection.validators

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.norsatia.android.devices.DsDevice
import com.norsatia.android.devices.DsDeviceManager
import com.norsatia.android.devices.listeners.DsDeviceUpdateListener
import com.norsatia.android.handlers.DsResult
import com.norsatia.android.log.Log
import com.melriro.mobile.android.tripdetection.Status
import com.melriro.mobile.android.tripdetection.TripValidator
import com.melriro.mobile.android.tripdetection.TripValidatorCallbackListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class DeviceTripValidator(private val mTripCallbackListener: TripValidatorCallbackListener,
                          private val mContext: Context,
                          private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) :
        TripValidator(mTripCallbackListener), DsDeviceUpdateListener {

    private val LOG_TAG = "DeviceTripValidator"
    @VisibleForTesting
    internal var dsDeviceManager: DsDeviceManager = DsDeviceManager
    /**
     * Set when a device update arrives and cleared again by start; while it is set, onScanFinished
     * neither retries nor discards.
     */
    var deviceDiscovered = false
    /**
     * Counts scan attempts since the last start and is compared against MAX_RETRIES in
     * onScanFinished.
     */
    var retries = 0
    @VisibleForTesting
    internal var coroutineScope: CoroutineScope = CoroutineScope(ioDispatcher)
    @VisibleForTesting
    internal var job: CoroutineContext = SupervisorJob() + ioDispatcher
    // Set by stop(): a scan still in flight must not validate or discard the trip afterwards.
    @Volatile
    private var stopped = false

    override fun start(context: Context): Status {
        Log.d(LOG_TAG, "Start DeviceTripValidator")
        retries = 0
        deviceDiscovered = false
        stopped = false
        startForegroundDetection()
        return Status.Success(Status.SUCCESS)
    }

    @VisibleForTesting
    fun startForegroundDetection() {
        // Cancelling the previous job keeps at most one delayed scan pending when this is called
        // again.
        if (job.isActive) {
            job.cancel()
        }

        // The device list is loaded at once, before the delay, and the same list is passed to the
        // delayed scan.
        val results = dsDeviceManager.loadDevices()
        job = coroutineScope.launch() {
            delay(SCAN_INTERVAL)
            // Counted only after the delay finishes, so a job cancelled during its wait does not
            // use up an attempt.
            retries++
            Log.d(LOG_TAG, "Attempt $retries to find the device")
            dsDeviceManager.startDeviceDetection(mContext, results, DETECTION_TIMEOUT, this@DeviceTripValidator)
        }
    }

    override fun onDeviceUpdated(device: DsDevice?) {
        if (stopped) return
        // Set before detection is stopped, so any later onScanFinished for this scan returns early
        // instead of retrying or discarding.
        deviceDiscovered = true
        dsDeviceManager.stopDeviceDetection(mContext, this)
        onTripValidated()
    }

    override fun onScanFinished(status: DsResult) {
        if (stopped || deviceDiscovered) {
            return
        }
        // With MAX_RETRIES 4, scans that finish at retries 1, 2 and 3 each schedule another
        // attempt, and the fourth discards the trip, so there are at most four scans, each after a
        // 30 s wait.
        if (retries < MAX_RETRIES) {
            startForegroundDetection()
        } else {
            onTripDiscarded("Device not found")
        }
    }

    override fun stop(context: Context) {
        Log.d(LOG_TAG, "stop() method for DeviceTripValidator was called")

        stopped = true
        if (job.isActive) {
            job.cancel()
        }
        dsDeviceManager.stopDeviceDetection(mContext, this)
    }

    override fun onTripValidated() {
        Log.d(LOG_TAG, "onTripValidated() method for DeviceTripValidator was called")

        mTripCallbackListener.onTripValidated()
    }

    override fun onTripDiscarded(reason: String) {
        Log.d(LOG_TAG, "onTripDiscarded() method for DeviceTripValidator was called with reason: $reason")

        mTripCallbackListener.onTripDiscarded(reason)
        // Calling stop after notifying sets stopped and halts detection, so nothing more is
        // reported for this trip.
        stop(mContext)
    }

    companion object {
        private const val DETECTION_TIMEOUT = 10_000L
        private const val SCAN_INTERVAL = 30_000L
        private const val MAX_RETRIES = 4
    }
}
