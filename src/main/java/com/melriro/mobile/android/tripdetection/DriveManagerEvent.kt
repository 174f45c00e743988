/*
 * Activation and deactivation are what startTrip and stopTrip send; notDriving comes from the stop
 * detectors.
 */
package com.melriro.mobile.android.tripdetection

/**
 * Events that move the [DriveManager] between its states.
 */
enum class DriveManagerEvent {
    activation,
    deactivation,
    wakeUp,
    driving,
    notDriving
}
