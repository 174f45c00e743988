/*
 * Logs each broadcast's action under the class's simple name and does nothing else, so enabling or
 * disabling it changes no trip state.
 */
package com.melriro.mobile.android.tripdetection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norsatia.android.log.Log

/**
 * The component MotionManager enables while the monitors run. Nothing sends to it, so it only
 * logs what it receives.
 */
class MotionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(MotionReceiver::class.java.simpleName, "Received ${intent.action}")
    }
}
