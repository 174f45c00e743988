package com.melriro.mobile.android.distracteddriving

import android.bluetooth.BluetoothA2dp
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

import com.norsatia.android.log.Log
import com.melriro.mobile.android.distracteddriving.CallStateDetector.CallState

/**
 * A detector that sends a DDR record when the audio route changes.
 */
@Suppress("unused")
class AudioRouteChangeDetector(callStateDetector: CallStateDetector) : AbstractDdrReceiverDetector(843),
        CallStateDetector.CallStateChangedListener {

    /**
     * @param callStateDetector Pass in a reference to the [CallStateDetector] because only audio route changes during a
     * phone call are interesting.
     */
    init {
        // Registering here ties the receiver to call state: it is registered on CONNECTED and
        // unregistered on DISCONNECTED, not by startUpdates.
        callStateDetector.addCallStateListener(this)
    }

    /**
     * Registers nothing; receiving starts only when a call connects.
     */
    override fun startUpdates(context: Context) = true

    override fun stopUpdates(context: Context) = stop(context)

    fun start(context: Context): Boolean {
        Log.d(LOG_TAG, "Starting audio route detector")
        return registerReceiver(context)
    }

    fun stop(context: Context): Boolean {
        Log.d(LOG_TAG, "Stopping audio route detector")
        return unregisterReceiver(context)
    }

    override fun getIntentFilter() = IntentFilter(Intent.ACTION_HEADSET_PLUG).apply {
        addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        addAction("com.google.android.gms.car.media.STATUS")
    }

    override fun onBroadcastReceived(context: Context, action: String, intent: Intent) {
        var audioRoute: AudioRoute

        // Determine the route in use from the AudioManager state.
        val audioMgr = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // ACTION_HEADSET_PLUG carries its plug state in "state"; -1 when the extra is absent, as on
        // the non-headset actions; only 1 counts as plugged in.
        val audioPlugState = intent.getIntExtra("state", -1)
        val headsetPlugInfo = audioPlugState == 1
        Log.d(LOG_TAG, "Broadcast received $action plug=$headsetPlugInfo" +
                " speakerphone=${audioMgr.isSpeakerphoneOn} sco=${audioMgr.isBluetoothScoOn}" +
                " mute=${audioMgr.isMicrophoneMute} A2DP=${audioMgr.isBluetoothA2dpOn}")
        // An unplugged headset falls back to speaker or generic without checking Bluetooth.
        audioRoute = if (action == Intent.ACTION_HEADSET_PLUG) {
            if (audioPlugState == 1) AudioRoute.WIRED else getSpeakerAudioRoute(audioMgr)
        } else {
            // Assume we are either over the speakers or bluetooth
            if (audioMgr.isBluetoothA2dpOn || audioMgr.isBluetoothScoOn)
                AudioRoute.BLUETOOTH else getSpeakerAudioRoute(audioMgr)
        }

        // Filter out duplicates.
        if (audioRoute != mPreviousAudioRoute) {
            Log.d(LOG_TAG, "Audio route changed from ${mPreviousAudioRoute.name} to ${audioRoute.name}")
            sendRecord(audioRoute, audioRoute.value)
        }
        // Updated even when unchanged. It is not reset on stop, so on the next call's first
        // broadcast a record is sent only if the route differs from the last one of the previous
        // call.
        mPreviousAudioRoute = audioRoute
    }

    /**
     * A null AudioManager yields GENERIC.
     */
    private fun getSpeakerAudioRoute(am: AudioManager?): AudioRoute {
        return if (am?.isSpeakerphoneOn == true) AudioRoute.SPEAKERS else AudioRoute.GENERIC
    }

    @SuppressWarnings("unused")
    enum class AudioRoute(val value: Int) {
        UNINITIALIZED(DdrDetector.AUDIO_ROUTE_UNINITIALIZED),
        UNKNOWN(DdrDetector.AUDIO_ROUTE_UNKNOWN),
        GENERIC(DdrDetector.AUDIO_ROUTE_BUILT_IN_GENERIC),
        SPEAKERS(DdrDetector.AUDIO_ROUTE_BUILT_IN_SPEAKERS),
        WIRED(DdrDetector.AUDIO_ROUTE_WIRED_DEVICE),
        BLUETOOTH(DdrDetector.AUDIO_ROUTE_BT_DEVICE);

        companion object {
            /**
             * Returns null for a null value or one matching no entry.
             */
            fun fromValue(value: Int?): AudioRoute? {
                for (state in AudioRoute.values()) {
                    if (value != null && state.value == value)
                        return state
                }
                return null
            }
        }
    }

    override fun onCallStateChanged(context: Context, callState: CallState) {
        // Support audio route change records while on a call.
        when (callState) {
            CallState.CONNECTED -> {
                start(context)
            }
            CallState.DISCONNECTED -> {
                stop(context)
            }
            else -> {
            }
        }
    }

    /**
     * UNINITIALIZED is never computed as a route, so the first broadcast after construction always
     * sends a record.
     */
    private var mPreviousAudioRoute: AudioRoute = AudioRoute.UNINITIALIZED

    companion object {
        private val LOG_TAG = AudioRouteChangeDetector::class.java.simpleName
    }
}
