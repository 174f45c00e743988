/*
 * Bundles a trip state with the time and status captured when the object is built, while its other
 * properties read the wrapped trip manager and uploader live.
 */
package com.norsatia.android.trips

import com.melriro.mobile.android.tripdetection.GtaManagerWrapper
import com.melriro.mobile.android.tripdetection.Status
import com.melriro.mobile.android.tripdetectionumbrella.Uploader

/**
 * A representation of the current Device's Trip state
 */
class DsTripStatus(private val tripManager: GtaManagerWrapper, private val uploader: Uploader, val tripState: TripState, val timestamp: Long = System.currentTimeMillis(), val status: Status = Status.Success()) {

    enum class TripState {
        ENABLED,
        STARTED,
        STOPPED,
        DISABLED
    }


    /**
     * Not cached, so each read asks the trip manager again.
     */
    val isEnabled: Boolean
        get() = tripManager.isEnabled

    val tripsToUpload: Int
        get() = uploader.tripsToUpload
}
