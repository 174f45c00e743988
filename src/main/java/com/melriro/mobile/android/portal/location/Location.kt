package com.melriro.mobile.android.portal.location

import com.melriro.mobile.android.portal.serializer.DateTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty

import java.util.Date

/**
 * A location data object containing the latitude and longitude of a location as well as the time
 * of recording.
 *
 * @property latitude The recorded latitude, or NaN if missing.
 * @property longitude The recorded longitude, or NaN if missing.
 * @property date When the location was recorded.
 */
class Location(map: Map<String, Any>) {
    @SerializerProperty("lat")
    val latitude = map["lat"] as? Double ?: Double.NaN

    @SerializerProperty("lng")
    val longitude = map["lng"] as? Double ?: Double.NaN

    @SerializerProperty("utcDateTime", transformer = DateTransformer::class)
    val date = DateTransformer().transformFromJSON(map["utcDateTime"]) as? Date
}
