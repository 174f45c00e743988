package com.melriro.mobile.android.tripdetection

/**
 * What the [DriveManager] reports while a trip is checked, driven and ended.
 */
interface InternalTripLifeCycleCallbacks {
    /** The check state was entered: recording begins before the trip is confirmed. */
    fun recordingStarted()

    /** The drive state was entered: the trip is confirmed. */
    fun tripStarted()

    /**
     * True when a drive ended and its trip is kept; false when the engine went back to rest or
     * inactive, which discards an unconfirmed recording.
     */
    fun tripStopped(isTripEnd: Boolean)
}
