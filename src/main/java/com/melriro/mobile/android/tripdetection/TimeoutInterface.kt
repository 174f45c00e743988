/*
 * Contract for a fallback timer: start it with a delay and the event to report, stop or query it,
 * and receive that event through the listener passed to setEventListener.
 */
package com.melriro.mobile.android.tripdetection

internal interface TimeoutInterface {
    //-----------------------------------------------------
    // Start/Stop/Reset
    //-----------------------------------------------------

    fun startFallbackTimer(event: DriveManagerEvent, delay: Long)

    fun startTimer(delay: Long)

    fun stopTimer()

    fun reset()

    fun isTimerStillRunning(): Boolean

    //-----------------------------------------------------
    // Event
    //-----------------------------------------------------
    fun setEventListener(eventListener: EventListener?)

    fun onTimeout(event: DriveManagerEvent)
}
