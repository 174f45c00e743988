/*
 * Builds a trip event from a JSON object by turning it into a map once and reading each field from
 * that map, mostly through a per-field transformer. Any value that is missing or of the wrong type
 * falls back to NaN for measurements, 0 for the duration, or null for objects. Event types are
 * either a core enum value or an OtherEventType keyed by a string, and both can serve as keys in
 * the same map.
 */
package com.melriro.mobile.android.portal.trip

import com.melriro.mobile.android.common.toMap
import com.melriro.mobile.android.portal.serializer.DateTransformer
import com.melriro.mobile.android.portal.serializer.EventSeverityTransformer
import com.melriro.mobile.android.portal.serializer.GeometryTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import com.melriro.mobile.android.portal.serializer.SpeedTransformer
import com.melriro.mobile.android.portal.serializer.TransportModeTransformer
import org.json.JSONObject
import java.io.Serializable
import java.util.Date

/**
 * Event generated during a trip.
 */
class Event(jsonObject: JSONObject) : Serializable {

  /**
   * Marker interface with no members, so that CoreEventType values and OtherEventType instances
   * can share one key type, as in the events map of Trip.
   */
  interface EventType

  /**
   * Default list of [EventType] that will always be reported.
   */
  enum class CoreEventType : EventType {
    ACCELERATION,
    BRAKING,
    CORNERING,
    SPEEDING,
    POSTED_SPEED_LIMIT
  }

  /**
   * Other [EventType] aggregated under a single [String] value.
   */
  class OtherEventType(val key: String) : EventType, Serializable {

    /**
     * Equality depends only on key, matching hashCode below, so two separately built
     * OtherEventType("x") objects hit the same map entry; change both together or lookups break.
     */
    override fun equals(other: Any?): Boolean {
      return if (other !is OtherEventType) false else other.key == key
    }

    override fun hashCode(): Int {
      return key.hashCode()
    }

    /**
     * For key "phone" this gives "OTHER.phone".
     */
    override fun toString(): String {
      return "OTHER.$key"
    }
  }

  enum class Severity {
    VERY_LOW,
    LOW,
    MEDIUM,
    HIGH,
    VERY_HIGH
  }

  /**
   * Latitude for this event.
   */
  @SerializerProperty("latitude")
  val latitude: Double

  /**
   * Longitude for this event.
   */
  @SerializerProperty("longitude")
  val longitude: Double

  /**
   * Date for this event.
   */
  @SerializerProperty(value = "timeStamp", transformer = DateTransformer::class)
  val date: Date?

  /**
   * Speed for this event.
   */
  @SerializerProperty(value = "kmPerHour", transformer = SpeedTransformer::class)
  val speed: Double

  /**
   * Speed over the event interval
   */
  @SerializerProperty(value = "averageKmPerHour", transformer = SpeedTransformer::class)
  val averageSpeed: Double

  /**
   * Geometry for this event.
   */
  @SerializerProperty(value = "geometry", transformer = GeometryTransformer::class)
  val geometry: List<Point>?

  /**
   * Duration for this event.
   */
  @SerializerProperty("secondsOfDriving")
  val duration: Int

  /**
   * Speed limit for this event.
   */
  @SerializerProperty(value = "kmSpeedLimit", transformer = SpeedTransformer::class)
  val speedLimit: Double

  /**
   * Transport mode for this event.
   */
  @SerializerProperty(value = "transportMode", transformer = TransportModeTransformer::class)
  val transportMode: TransportMode?

  /**
   * Severity for this event
   */
  @SerializerProperty(value = "level", transformer = EventSeverityTransformer::class)
  val severity: Severity?

  init {
    // A missing key reads as null here, and each safe cast below turns that null into its
    // fallback.
    val map = jsonObject.toMap()
    // Only a value that is already a Double passes the cast; null or any other type gives NaN.
    this.latitude = map["latitude"] as? Double?: Double.NaN
    this.longitude = map["longitude"] as? Double?: Double.NaN
    this.date = DateTransformer().transformFromJSON(map["timeStamp"]) as? Date
    this.speed = SpeedTransformer().transformFromJSON(map["kmPerHour"]) as? Double?: Double.NaN
    this.averageSpeed = SpeedTransformer().transformFromJSON(map["averageKmPerHour"]) as? Double?: Double.NaN
    this.geometry = GeometryTransformer().transformFromJSON(map["geometry"]) as? List<Point>
    // Only an Int passes, so 0 means either a zero duration or a missing or mistyped value.
    this.duration = map["secondsOfDriving"] as? Int?:0
    this.speedLimit = SpeedTransformer().transformFromJSON(map["kmSpeedLimit"]) as? Double?: Double.NaN
    this.transportMode = TransportModeTransformer().transformFromJSON(map["transportMode"]) as? TransportMode
    // Stays null when the transformer returns anything other than a Severity.
    this.severity = EventSeverityTransformer().transformFromJSON(map["level"]) as? Severity
  }
}
