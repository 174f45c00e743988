package com.melriro.mobile.android.distracteddriving

import android.content.Context

import com.norsatia.android.provider.DsProviderPermission

/**
 * A base class for distracted driving records.
 */
abstract class DdrDetector internal constructor(val recordType: Int) {

    /**
     * event is null for records sent through sendRecord(Int) or sendRecord(Boolean).
     */
    data class DetectorValue(val recordType: Int, val value: Int, val event: Any? = null)

    interface DetectorListener {
        fun onNewValue(value: DetectorValue)
    }

    /**
     * While null, every sendRecord call is dropped without error.
     */
    private var detectorListener: DetectorListener? = null

    /**
     * A helper for subclasses to send records with a boolean value.
     * @param value The new record value, sent as 1 or 0.
     */
    fun sendRecord(value: Boolean) {
        sendRecord(if (value) 1 else 0)
    }

    /**
     * A helper for subclasses to send records with a value.
     * @param value The new record value.
     */
    fun sendRecord(value: Int) {
        // recordType is fixed by the subclass constructor, for example 841 for call state and 843
        // for audio route.
        detectorListener?.onNewValue(DetectorValue(recordType, value))
    }

    /**
     * A helper for subclasses to send records with an event.
     * @param event The record event.
     * @param value The new record value.
     */
    fun sendRecord(event: Any, value: Int) {
        detectorListener?.onNewValue(DetectorValue(recordType, value, event))
    }

    /**
     * Start the detector, which may register a receiver for events.
     * @param context The app context.
     */
    abstract fun startUpdates(context: Context): Boolean

    /**
     * Stop the detector, which may unregister a receiver for events.
     * @param context The app context.
     */
    abstract fun stopUpdates(context: Context): Boolean

    /**
     * A child class may override this function to specify the list of permissions required by the detector.
     * @return A list of [DsProviderPermission] to be granted to the detector.
     */
    open fun getRequiredPermissions(): List<DsProviderPermission> {
        return listOf()
    }

    /**
     * Set the [DetectorListener].
     * @param listener The listener to [DdrDetector].
     */
    fun setListener(listener: DetectorListener?) {
        // Only one listener is held; a new one replaces the previous, and null stops delivery.
        detectorListener = listener
    }

    /**
     * The audio-route and call-state constants are the record values carried by AudioRoute and
     * CallState. AudioRouteChangeDetector never computes -2 or -1 as a route; -2 is only its
     * starting previous route.
     */
    @SuppressWarnings("unused")
    companion object {
        // Audio route
        internal const val AUDIO_ROUTE_UNINITIALIZED = -2
        internal const val AUDIO_ROUTE_UNKNOWN = -1
        internal const val AUDIO_ROUTE_BUILT_IN_GENERIC = 0
        internal const val AUDIO_ROUTE_BUILT_IN_SPEAKERS = 1
        internal const val AUDIO_ROUTE_WIRED_DEVICE = 2
        internal const val AUDIO_ROUTE_BT_DEVICE = 3

        // Call state
        @SuppressWarnings("WeakerAccess")
        internal const val CALL_STATE_RINGING = 0
        internal const val CALL_STATE_CONNECTED = 1
        internal const val CALL_STATE_DISCONNECTED = 2

        // Gravity sample rate
        internal const val GRAVITY_SAMPLE_RATE = 10

        // Orientation
        @SuppressWarnings("unused")
        internal const val ORIENTATION_UNSET = -2
        internal const val ORIENTATION_OTHER = -1
        internal const val ORIENTATION_FACE_UP = 0
        internal const val ORIENTATION_FACE_DOWN = 1
        internal const val ORIENTATION_LANDSCAPE_LEFT = 2
        internal const val ORIENTATION_LANDSCAPE_RIGHT = 3
        internal const val ORIENTATION_PORTRAIT = 4
        internal const val ORIENTATION_PORTRAIT_UPSIDE_DOWN = 5
    }
}
