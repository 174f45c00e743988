/*
 * Forwards activity-recognition broadcasts to the listener held in the companion object, which is
 * set elsewhere in the module. Results that parse as OK go to onUpdate, and failed ones are only
 * logged.
 */
package com.melriro.mobile.android.tripdetection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norsatia.android.log.DsLogManager
import com.norsatia.android.log.Log
import com.norsatia.android.provider.activity.ActivityProviderManager
import com.norsatia.android.provider.activity.DsActivityListener

/**
 * Activity BroadcastReceiver.
 */
internal class ActivityBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private val LOG_TAG = ActivityBroadcastReceiver::class.java.simpleName
        const val ACTIVITY_BROADCAST_ACTION = "ims.sdk.ACTION_ACTIVITY"
        internal var activityListener: DsActivityListener? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        activityListener?.apply {
            val result = ActivityProviderManager.activityProvider.parseResult(intent)
            if (result.isOk) {
                Log.i(LOG_TAG, "Received ${intent.action} activity broadcast: $result")
                activityListener?.onUpdate(result)
            } else {
                Log.e(LOG_TAG, "Ignoring ${intent.action} broadcast: $result")
            }
        } ?: kotlin.run {
            LOG_TAG.apply {
                Log.e(this, TripStartMissedException().toString())
                if (DsLogManager.isDiagnosticMode) {
                    throw TripStartMissedException()
                }
            }
        }
    }

}
