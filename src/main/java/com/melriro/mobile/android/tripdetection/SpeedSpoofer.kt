/*
 * Fills in a missing GPS speed by dividing the distance from the previous fix by the time between
 * them, and writes the result into the given location. Fixes that already have a speed, have no
 * previous fix, or report an accuracy radius of 50 m or more are returned unchanged.
 */
package com.melriro.mobile.android.tripdetection

import android.location.Location
import com.norsatia.android.log.Log

object SpeedSpoofer {
    private val LOG_TAG = SpeedSpoofer::class.java.simpleName

    fun guessSpeedIfMissing(lastLocation: Location?, location: Location): Location {
        val defaultVal = 0.0
        //check if current location has missing speed data and accuracy is ok
        if (location.hasSpeed() || location.speed > defaultVal || lastLocation == null || location.accuracy >= 50 || lastLocation.accuracy >= 50) {
            return location
        }
        val distance = location.distanceTo(lastLocation)
        val time = (location.time - lastLocation.time).toDouble() / 1000
        val speed = distance / time
        // Speed is computed before this check, but a zero or negative gap, or one of 5 s or more,
        // is discarded. For example, 20 m over 2000 ms gives 10 m/s, which is stored. A result of
        // exactly 0 leaves the fix without a speed.
        if (time > 0 && time < 5) {
            if (speed != defaultVal) {
                Log.i(LOG_TAG, "Using guesstimated speed $speed m/s")
                location.speed = speed.toFloat()
            }
        } else {
            Log.w(LOG_TAG, "Unable to guess speed")
        }
        return location
    }
}
