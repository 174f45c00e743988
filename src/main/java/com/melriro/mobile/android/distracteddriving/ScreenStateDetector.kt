/*
 * Reports screen on/off changes as records. startUpdates reads the current interactive state from
 * PowerManager before registering for the screen-on and screen-off broadcasts, and every broadcast
 * then passes through the same change filter, so only transitions reach sendRecord.
 */
package com.melriro.mobile.android.distracteddriving

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.norsatia.android.log.Log

/**
 * A DISD that detects the screen (de)activation of the phone used to run this service.
 */
public class ScreenStateDetector : AbstractDdrReceiverDetector(845) {

    /**
     * Starts false, so a screen that is already interactive when updates start produces a true
     * record, while a screen that is off produces none.
     */
    private var previousState: Boolean = false

    override fun getIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        return intentFilter
    }

    public override fun startUpdates(context: Context): Boolean {
        Log.d(LOG_TAG, "Starting screen state detector")
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        reportActiveState(powerManager.isInteractive)
        return registerReceiver(context)
    }

    override fun stopUpdates(context: Context): Boolean {
        Log.d(LOG_TAG, "Stopping screen state detector")
        return unregisterReceiver(context)
    }

    override fun onBroadcastReceived(context: Context, action: String, intent: Intent) {
        reportActiveState(action == Intent.ACTION_SCREEN_ON)
    }

    private fun reportActiveState(isActive: Boolean) {
        Log.d(LOG_TAG, "Screen interactive state updated: now $isActive, was $previousState")
        // Repeated broadcasts, such as two SCREEN_OFF in a row, are dropped, and the stored state
        // changes only after a record is sent.
        if (isActive != previousState) {
            sendRecord(isActive)
            previousState = isActive
        }
    }

    companion object {

        private val LOG_TAG = ScreenStateDetector::class.java.simpleName

    }

}
