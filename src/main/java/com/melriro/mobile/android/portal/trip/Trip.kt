package com.melriro.mobile.android.portal.trip

import com.melriro.mobile.android.portal.serializer.DateTransformer
import com.melriro.mobile.android.portal.serializer.DistanceTransformer
import com.melriro.mobile.android.portal.serializer.EventsTransformer
import com.melriro.mobile.android.portal.serializer.GeometryTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty
import com.melriro.mobile.android.portal.serializer.SpeedTransformer
import com.melriro.mobile.android.portal.serializer.TimezoneOffsetTransformer
import com.melriro.mobile.android.portal.serializer.TransportModeTransformer
import com.melriro.mobile.android.portal.serializer.TripPurposeTransformer
import com.melriro.mobile.android.portal.serializer.TripStatusTransformer
import com.melriro.mobile.android.portal.user.User
import com.melriro.mobile.android.portal.vehicle.Vehicle
import java.io.Serializable
import java.util.Date

/**
 * Trip information that is retrieved from the smart logbook.
 *
 * @param map [Map] containing data for the trip.
 */
class Trip(map: Map<String, Any?>) : Serializable {

  /**
   * UNKNOWN is the fallback when the transformer yields no status.
   */
  enum class Status {
    IN_PROGRESS,
    COMPLETE,
    UNKNOWN
  }

  /**
   * UNKNOWN is the fallback when the transformer yields no purpose.
   */
  enum class Purpose {
    UNKNOWN,
    PERSONAL,
    BUSINESS
  }

  /**
   * Distance of the trip, if available.
   */
  @SerializerProperty(value = "kilometers", transformer = DistanceTransformer::class)
  val distance: Double

  /**
   * Average speed of the trip, if available.
   */
  @SerializerProperty(value = "avgKilometersPerHour", transformer = SpeedTransformer::class)
  val averageSpeed: Double

  /**
   * Maximum speed of the trip, if available.
   */
  @SerializerProperty(value = "maxKilometersPerHour", transformer = SpeedTransformer::class)
  val maximumSpeed: Double

  /** Status of the trip. By default, UNKNOWN.  */
  @SerializerProperty(value = "tripStatus", transformer = TripStatusTransformer::class)
  val status: Status

  /** Transport mode for the trip. By default, UNKNOWN.  */
  @SerializerProperty(value = "transportMode", transformer = TransportModeTransformer::class)
  val transportMode: TransportMode

  /** Purpose of the trip. By default, UNKNOWN.  */
  @SerializerProperty(value = "purpose", transformer = TripPurposeTransformer::class)
  val purpose: Purpose

  /** Unique identifier of the trip.  */
  @SerializerProperty(value = "tripId", required = true)
  val id: String

  /** Start date of the trip, if available.  */
  @SerializerProperty(value = "tripStartTimestampUtc", transformer = DateTransformer::class)
  val dateStarted: Date?

  /** End date of the trip, if available.  */
  @SerializerProperty(value = "tripEndTimestampUtc", transformer = DateTransformer::class)
  val dateEnded: Date?

  /** Process date of the trip, if available.  */
  @SerializerProperty(value = "tripProcessingEndTimestampUtc", transformer = DateTransformer::class)
  val dateProcessed: Date?

  /** Duration of the trip, in seconds.  */
  @SerializerProperty("seconds")
  val duration: Int

  /** Time zone offset of the trip. GMT if not supplied.  */
  @SerializerProperty("timeZoneOffsetMillis")
  val timeZoneOffset: Long

  /** List of events generated during this trip.  */
  @SerializerProperty(value = "events", transformer = EventsTransformer::class)
  val events: Map<Event.EventType, List<Event>>?

  /** Optional scores for the trip.  */
  @SerializerProperty("tripScores")
  val scores: TripScores?

  /**
   * Represents a summary of the driving score for the trip.
   */
  @SerializerProperty("tripScore")
  val score: Double

  /**
   * List of Geometries representing a trip.
   */
  @SerializerProperty(value = "geometry", transformer = GeometryTransformer::class)
  val geometry: List<Point>?

  /**
   * List of Geometries representing an approximated starting point for the trip.
   */
  @SerializerProperty(value = "reconstructedStartGeometry", transformer = GeometryTransformer::class)
  val reconstructedStartGeometry: List<Point>?

  val user: User?

  val vehicleId: String?

  /**
   * Default constructor for this class.
   */
  init {
    // Each field degrades to its own fallback instead of throwing. Numbers become NaN or 0, enums
    // become UNKNOWN, and dates, events and geometry become null. Only tripId, and user or vehicle
    // when present, can throw.
    this.distance = DistanceTransformer().transformFromJSON(map["kilometers"]) as? Double ?: Double.NaN
    this.averageSpeed = SpeedTransformer().transformFromJSON(map["avgKilometersPerHour"]) as? Double ?: Double.NaN
    this.maximumSpeed = SpeedTransformer().transformFromJSON(map["maxKilometersPerHour"]) as? Double ?: Double.NaN
    // Only an Int passes; a Long or Double seconds value silently becomes 0.
    this.duration = map["seconds"] as? Int ?: 0
    // A missing or unparseable offset becomes 0, which is the GMT default described on the
    // property.
    this.timeZoneOffset = TimezoneOffsetTransformer().transformFromJSON(map["timeZoneOffsetMillis"]) as? Long ?:0
    this.status = TripStatusTransformer().transformFromJSON(map["tripStatus"]) as? Status ?: Status.UNKNOWN
    this.transportMode = TransportModeTransformer().transformFromJSON(map["transportMode"]) as? TransportMode ?: TransportMode.UNKNOWN
    this.purpose = TripPurposeTransformer().transformFromJSON(map["purpose"]) as? Purpose ?: Purpose.UNKNOWN
    // tripId is required. A missing or non-String value throws here, which aborts this trip and,
    // through LogbookWrapper, the entire list.
    this.id = map["tripId"] as String
    this.dateStarted = DateTransformer().transformFromJSON(map["tripStartTimestampUtc"]) as? Date
    this.dateEnded = DateTransformer().transformFromJSON(map["tripEndTimestampUtc"]) as? Date
    this.dateProcessed = DateTransformer().transformFromJSON(map["tripProcessingEndTimestampUtc"]) as? Date
    this.events = EventsTransformer().transformFromJSON(map["events"]) as? Map<Event.EventType, List<Event>>
    // Scores are parsed only when the value is a map, so any other value yields null instead of
    // throwing.
    this.scores = if (map["tripScores"] is Map<*, *>) TripScores(map["tripScores"] as Map<String, Any>) else null
    // Any number passes. A missing score gives 0.0, which cannot be told apart from a real zero
    // score.
    this.score = (map["tripScore"] as? Number)?.toDouble() ?: 0.0
    this.geometry = GeometryTransformer().transformFromJSON(map["geometry"]) as? List<Point>
    this.reconstructedStartGeometry = GeometryTransformer().transformFromJSON(map["reconstructedStartGeometry"]) as? List<Point>
    // A present value that is not a map throws ClassCastException.
    this.user = if(map["user"] != null) User(map["user"] as Map<String, Any?>) else null
    // The string check also treats org.json's JSONObject.NULL, whose toString is "null", as
    // absent. Only the vehicleId is kept from the parsed Vehicle.
    this.vehicleId = if(map["vehicle"] != null && map["vehicle"].toString() != "null") Vehicle(map["vehicle"] as Map<String, Any?>).vehicleId else null
  }
}
