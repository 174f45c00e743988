package com.melriro.mobile.android.distracteddriving

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager

import com.norsatia.android.log.Log
import com.norsatia.android.provider.DsProviderPermission
import com.norsatia.android.provider.ProviderPermissionManager

/**
 * A detector that sends a DDR record when the call state changes.
 */
class CallStateDetector : AbstractDdrReceiverDetector(841) {

    @SuppressWarnings("unused")
    enum class CallState(val value: Int) {
        RINGING(DdrDetector.CALL_STATE_RINGING),
        CONNECTED(DdrDetector.CALL_STATE_CONNECTED),
        DISCONNECTED(DdrDetector.CALL_STATE_DISCONNECTED);

        companion object {
            /**
             * CALL_STATE_IDLE and any other value map to DISCONNECTED.
             */
            fun getCurrent(telephonyManager: TelephonyManager): CallState {
                // Figure out the call state from the device service manager.
                return when (telephonyManager.callState) {
                    TelephonyManager.CALL_STATE_RINGING -> RINGING
                    TelephonyManager.CALL_STATE_OFFHOOK -> CONNECTED
                    else -> DISCONNECTED
                }
            }
            /**
             * Returns null when the intent or EXTRA_STATE is missing; any string other than
             * ringing or off-hook maps to DISCONNECTED.
             */
            fun fromExtraState(intent: Intent?): CallState? {
                // Figure out the call state from the intent extras.
                var callState: CallState? = null
                val extraState = intent?.extras?.getString(TelephonyManager.EXTRA_STATE)
                if (extraState != null) {
                    callState = when (extraState) {
                        TelephonyManager.EXTRA_STATE_RINGING -> RINGING
                        TelephonyManager.EXTRA_STATE_OFFHOOK -> CONNECTED
                        else -> DISCONNECTED
                    }
                }
                return callState
            }
        }

        val isConnected: Boolean
            get() = this == CONNECTED

        val isDisconnected: Boolean
            get() = this == DISCONNECTED

        /**
         * True for both RINGING and CONNECTED.
         */
        val isCall: Boolean
            get() = !isDisconnected
    }

    interface CallStateChangedListener {
        fun onCallStateChanged(context: Context, callState: CallState)
    }

    override fun getRequiredPermissions(): List<DsProviderPermission> {
        return listOf(DsProviderPermission.PHONE_STATE)
    }

    override fun startUpdates(context: Context): Boolean {
        Log.d(LOG_TAG, "Starting call state detector")

        if (ProviderPermissionManager.hasRequiredPermissions(context, getRequiredPermissions())) {
            // Set the current call state before listening for changes. Since mCallState starts as
            // DISCONNECTED, an idle phone sends nothing here.
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val callState = CallState.getCurrent(telephonyManager)
            handleCallState(context, callState)
            // The result is ignored, so a repeated start returns true even though the second
            // registration is refused.
            registerReceiver(context)
        } else {
            Log.e(LOG_TAG, "Missing permission(s) ${ProviderPermissionManager.getMissingPermissions(context, getRequiredPermissions()).joinToString(",") { permission -> permission.key }}, CallStateDetector not enabled")
            return false
        }
        return true
    }

    override fun stopUpdates(context: Context): Boolean {
        Log.d(LOG_TAG, "Stopping call state detector")
        return unregisterReceiver(context)
    }

    /**
     * @return The intent filter with actions to be listened for by the [BroadcastReceiver].
     */
    override fun getIntentFilter() = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)

    /**
     * Add a call state listener to receive events when the call state changes.
     * @param listener The listener
     */
    fun addCallStateListener(listener: CallStateChangedListener) {
        // There is no duplicate check and no removal; a listener added twice is notified twice per
        // change.
        mListeners.add(listener)
    }

    /**
     * A call state broadcast has been received indicating something about the telephony
     * state has changed.  Handle the state change.
     */
    override fun onBroadcastReceived(context: Context, action: String, intent: Intent) {
        // Broadcasts without EXTRA_STATE are dropped.
        val callState = CallState.fromExtraState(intent)
        if (callState != null) {
            Log.d(LOG_TAG, "Call state broadcast received: ${callState.name}")
            handleCallState(context, callState)
        }
    }

    /**
     * Record a call state change and notify the listeners.
     * @param context The app context.
     * @param callState The state of the call.
     */
    private fun handleCallState(context: Context, callState: CallState) {
        val oldCallState = mCallState
        // Repeated states are ignored. The record is sent before listeners are told, and listeners
        // are called directly within this call.
        if (callState != oldCallState) {
            Log.d(LOG_TAG, "Call state changed from ${oldCallState.name} to ${callState.name}")
            val value = callState.value
            sendRecord(callState, value)
            // AudioRouteChangeDetector registers or unregisters its own receiver inside this
            // callback.
            mListeners.forEach { callStateChangedListener -> callStateChangedListener.onCallStateChanged(context, callState) }
        }
        mCallState = callState
    }

    private var mCallState = CallState.DISCONNECTED
    private val mListeners = mutableListOf<CallStateChangedListener>()

    companion object {
        private val LOG_TAG = CallStateDetector::class.java.simpleName
    }
}
