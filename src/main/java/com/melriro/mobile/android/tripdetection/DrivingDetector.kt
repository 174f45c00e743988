package com.melriro.mobile.android.tripdetection

import androidx.annotation.VisibleForTesting

abstract class DrivingDetector : Detector() {

    // Listeners notified when the driving state changes.
    protected val drivingListeners: MutableList<DrivingListener> = ArrayList()

    // Current driving state, STATE_DRIVING or STATE_NOT_DRIVING
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    var currentState = STATE_NOT_DRIVING

    override val isDriving: Boolean
        get() = currentState == STATE_DRIVING

    /**
     * Adds the supplied listener to the driving listeners of this detector.

     * @param listener the callback listener
     */
    fun addDrivingListener(listener: DrivingListener) {
        // Duplicates are not filtered; a listener added twice is notified twice.
        drivingListeners.add(listener)
    }

    /**
     * If the given state differs from the current one, stores it
     * and notifies the listeners that the state has changed.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun onState(state: Int) {
        // Listeners get no argument and run after currentState is updated, so they read the new
        // value via isDriving. Repeating the current state notifies nobody.
        if (state != currentState) {
            currentState = state
            for (listener in drivingListeners) {
                listener.onDrivingStateChanged()
            }
        }
    }

    companion object {
        const val STATE_NOT_DRIVING = 0
        const val STATE_DRIVING = 1
    }
}
