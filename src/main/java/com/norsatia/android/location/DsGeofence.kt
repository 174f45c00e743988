/*
 * Mutable geofence event result; defaults mean error, entry and no location.
 */
package com.norsatia.android.location

import android.location.Location

open class DsGeofence(
        var hasError: Boolean = true,
        var isEnter: Boolean = true,
        var location: Location? = null
)
