/*
 * Tracks whether the device is unlocked from the keyguard and sends a record when that changes.
 * startUpdates reports the current keyguard state and then registers for user-present and
 * screen-off broadcasts, and each broadcast feeds reportLockedState.
 */
package com.melriro.mobile.android.distracteddriving

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.norsatia.android.log.Log

class ScreenLockStateDetector : AbstractDdrReceiverDetector(846) {
    private var previousState: Boolean? = null
    override fun getIntentFilter(): IntentFilter {
            val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            return filter
        }


    override fun startUpdates(context: Context): Boolean {
        Log.d(LOG_TAG, "Starting screen lock detector")
            val keyGuard: KeyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            reportLockedState(keyGuard.isKeyguardLocked)
        return super.registerReceiver(context)
    }

    override fun stopUpdates(context: Context): Boolean {
        Log.d(LOG_TAG, "Stopping screen lock detector")
        return super.unregisterReceiver(context)
    }

    override fun onBroadcastReceived(context: Context, action: String, intent: Intent) {
        Log.d(LOG_TAG, "Screen lock broadcast received")
        // User present means unlocked; screen off queries the keyguard rather than assuming it is
        // locked.
        if(action == Intent.ACTION_USER_PRESENT){
            reportLockedState(false)
        }else {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            reportLockedState(keyguardManager.isKeyguardLocked)
        }
    }

    /**
     * The payload is the inverse of the locked flag, so true means unlocked. previousState starts
     * null, so the first report is always sent, and it is kept across stop and start.
     */
    private fun reportLockedState(state: Boolean) {
        Log.d(LOG_TAG, "Screen lock state updated: now $state, was $previousState")
            if (state != previousState) {
                sendRecord(!state)
                previousState = state
            }
    }

    companion object {
        private val LOG_TAG = ScreenLockStateDetector::class.java.simpleName
    }
}
