/*
 * Serializable snapshot of an Android Location. fromLocation copies its fields and keeps absent
 * optional values as null. json and fromJson round-trip the snapshot through Gson, and location
 * rebuilds a Location from the stored values.
 */
package com.norsatia.android.location

import android.location.Location

import com.google.gson.Gson

data class SavedLocation(val provider: String?,
                         val timestamp: Long,
                         val latitude: Double,
                         val longitude: Double,
                         val altitude: Double?,
                         val speed: Float?,
                         val bearing: Float?,
                         val accuracy: Float?) {

    /**
     * Creates a new Gson on each access. Only constructor fields are written, because json and
     * location are computed properties with no backing field.
     */
    val json: String
        get() = Gson().toJson(this)

    /**
     * Returns a fresh Location on every call. Null fields stay unset, so the rebuilt Location's
     * has* checks remain false, mirroring fromLocation.
     */
    val location: Location
        get() = Location(provider).also {
            it.latitude = latitude
            it.longitude = longitude
            altitude?.let { alt ->
                it.altitude = alt
            }
            speed?.let { spd ->
                it.speed = spd
            }
            bearing?.let { brng ->
                it.bearing = brng
            }
            accuracy?.let { acc ->
                it.accuracy = acc
            }
        }

    companion object {
        /**
         * The has* checks turn absent values into null rather than zero; for example, a Location
         * without altitude yields altitude = null.
         */
        fun fromLocation(location: Location): SavedLocation =
            SavedLocation(
                provider = location.provider,
                timestamp = location.time,
                latitude = location.latitude,
                longitude = location.longitude,
                altitude = if (location.hasAltitude()) location.altitude else null,
                speed = if (location.hasSpeed()) location.speed else null,
                bearing = if (location.hasBearing()) location.bearing else null,
                accuracy = if (location.hasAccuracy()) location.accuracy else null
            )

        fun fromJson(json: String): SavedLocation = Gson().fromJson(json, SavedLocation::class.java)
    }
}
