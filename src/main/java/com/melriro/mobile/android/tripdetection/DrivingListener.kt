/*
 * Notified, without arguments, whenever a detector's driving state changes.
 */
package com.melriro.mobile.android.tripdetection

interface DrivingListener {
    /** The listener reads the new state through the detector's isDriving. */
    fun onDrivingStateChanged()
}
