package com.melriro.mobile.android.tripdetection

import androidx.annotation.VisibleForTesting

/**
 * Listens for notable changes in motion.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
interface EventListener {
    /**
     * Potential events from the monitor of monitors.
     */
    fun onEventDetected(event: DriveManagerEvent?)

    /**
     * DriveManager treats the overload without param as param 0.
     */
    fun onEventDetected(event: DriveManagerEvent?, param: Int)

    fun onDetectorUpdated()
}
