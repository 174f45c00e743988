package com.melriro.mobile.android.tripdetection

/**
 * Callbacks that report whether trip detection succeeded or failed.
 */
interface GTACallbacks {
    /**
     * Reports success without details; onFailure carries a TripDetectionStatus.
     */
    fun onSuccess()
    fun onFailure(result: TripDetectionStatus)
}
