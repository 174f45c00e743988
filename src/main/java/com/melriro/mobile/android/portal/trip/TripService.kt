package com.melriro.mobile.android.portal.trip

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.NetworkException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal
import com.melriro.mobile.android.portal.scoring.ScoringVehicleComposer
import com.melriro.mobile.android.portal.user.User

import java.util.TimeZone

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TripService
constructor(identity: Identity, portalDetailsResolver: PortalDetailsResolver, requestManager: RequestManager) :
  SerializableService(identity, portalDetailsResolver, requestManager) {

  /**
   * Resolves the [PortalDetailsResolver] and the [RequestManager] from the portal container,
   * walking up the container hierarchy until each one is found.
   */
  @Throws(InjectionException::class)
  constructor(identity: Identity) : this(
    identity,
    kotlin.run {
      val portal = Container.portal
      // Falls back to toString() when the class has no canonical name, so the key must match what
      // the registering side used.
      val key = PortalDetailsResolver::class.java.canonicalName ?: PortalDetailsResolver::class.java.toString()
      var container: Container? = portal
      var resolver: PortalDetailsResolver? = null
      while (container != null && resolver == null) {
        // Each provider is invoked with the portal container and no arguments, whichever ancestor
        // holds it. A provider that yields another type counts as not found and the search moves
        // up to the parent.
        resolver = container.injections[key]?.invoke(portal, arrayOf<Any>().asList()) as? PortalDetailsResolver
        container = container.parent
      }
      // Thrown only after the whole parent chain has been searched without a match.
      resolver ?: throw InjectionException.UNDEFINED
    },
    kotlin.run {
      val portal = Container.portal
      val key = RequestManager::class.java.canonicalName ?: RequestManager::class.java.toString()
      var container: Container? = portal
      var manager: RequestManager? = null
      while (container != null && manager == null) {
        manager = container.injections[key]?.invoke(portal, arrayOf<Any>().asList()) as? RequestManager
        container = container.parent
      }
      manager ?: throw InjectionException.UNDEFINED
    }
  )
  
  //region Fetch
  //region Fetch - Portal
  /**
   * Fetch a [Trip] item for a given [id].
   *
   * @param id The [id] of the trip to fetch.
   * @param expansions The expansions to apply to the fetch.
   * @param callback The result callback.
   */
  @JvmOverloads
  fun fetch(id: String, expansions: Set<Expansion> = emptySet(), callback: ResultCallback<Trip>): Request {
    return getResource(TripResourceComposer(id, expansions), { Trip(it) }, callback)
  }

  /**
   * Fetch the trips for a given [user].
   *
   * @param user The optional user for which the trips need to be fetched.
   * @param filters The filters to apply to the fetch.
   * @param expansions The expansions to apply to the fetch.
   * @param callback The result callback.
   */
  @JvmOverloads
  fun fetch(
    user: User? = null,
    filters: Set<Filter> = emptySet(),
    expansions: Set<Expansion> = emptySet(),
    callback: ResultCallback<List<Trip>>
  ): Request {
    // A null user passes a null id. fetchAll passes true here and parses a logbook wrapper
    // instead.
    return getCollection(
      TripCollectionComposer(false, user?.id, filters, expansions),
      { Trip(it) },
      callback
    )
  }

  /** Fetches the last recorded trip
   * @param callback The result callback.
   */
  fun fetchLastTrip(callback: ResultCallback<List<Trip>>): Request {
    // A single page of size one from offset zero, with no user, so the callback gets at most one
    // trip.
    return fetch(null, setOf(Filter.Cursor(limit = 1, offset = 0)), emptySet(), callback)
  }
  
  /**
   * Fetch all the trips for the given [identity].
   *
   * @param filters The filters to apply to the fetch.
   * @param expansions The expansions to apply to the fetch.
   * @param callback The result callback.
   */
  @JvmOverloads
  fun fetchAll(
    filters: Set<Filter> = emptySet(),
    expansions: Set<Expansion> = emptySet(),
    callback: ResultCallback<List<Trip>>
  ): Request {
    // Parsed as one logbook resource, not a collection, then flattened to the trips of its
    // wrappers. Without a value the callback gets the throwable, or NetworkException.UNKNOWN if
    // there is none, so it is always invoked exactly once.
    return getResource(TripCollectionComposer(true, null, filters, expansions), { LogbookWrapper(it) }, { result ->
      result.value
        ?.let { wrapper -> wrapper.tripWrappers.map { it.trip } }
        ?.let { callback.execute(Result.Success(it)) } ?: result.throwable
        .let { callback.execute(Result.Failure(it ?: NetworkException.UNKNOWN)) }
    })
  }

  //endregion Fetch - Portal

  //region Fetch - ScoringEngine

  /** Fetches the trips of the given vehicle
   * @param vehicleID The vehicle's ID
   * @param vehicleTripsLimit How many trips to fetch
   * @param shouldExpandScore Whether the score should be included in the trips
   * @param callback The callback
   */
  fun fetchTripsByVehicle(
    vehicleID: String,
    vehicleTripsLimit: Int = 1,
    shouldExpandScore: Boolean = true,
    callback: ResultCallback<List<Trip>>
  ): Request {
    // The limit goes to the composer as given; it is not clamped the way Cursor clamps its limit.
    return getCollection(
      ScoringVehicleComposer(vehicleID, vehicleTripsLimit, shouldExpandScore),
      { Trip(it) },
      callback
    )
  }
  //endregion Fetch - ScoringEngine
  //endregion Fetch

  //region Update
  /**
   * Updates the given [trip].
   *
   * @param trip The trip to update.
   * @param transportMode The transport mode to set.
   * @param purpose The purpose to set.
   * @param callback The result callback.
   */
  @JvmOverloads
  fun updateTrip(
    trip: Trip,
    transportMode: TransportMode? = null,
    purpose: Trip.Purpose? = null,
    callback: ResultCallback<Trip>
  ): Request {
    // No network call is made when there is nothing to change.
    if (transportMode == null && purpose == null) {
      // Nothing to update: report a malformed request
      CoroutineScope(Dispatchers.IO).launch {
        callback.execute(Result.Failure(NetworkException.MALFORMED_REQUEST))
      }
      // The dispatched failure does not depend on this object, so cancelling it still delivers the
      // callback.
      return object : Request {
        // No request was sent, so there is nothing to cancel
        override fun cancel() {}
      }
    }
    
    return post(TripUpdateComposer(trip.id, transportMode, purpose), { Trip(it) }, callback)
  }
  
  
  //endregion Update

  //region Types
  /**
   * Define the different [Expansion] items.
   */
  enum class Expansion {
    EVENTS,
    SCORES,
    GEOMETRY,
    USER
  }

  /**
   * Define the different [Filter] objects.
   * Multiple filters can be provided at the same time.
   */
  sealed class Filter {
    /**
     * The default time zone is read when the filter is built, not when the request is sent.
     */
    internal data class Date @JvmOverloads constructor(val start: java.util.Date, val end: java.util.Date, val timeZone: TimeZone = TimeZone.getDefault()): Filter()
    internal class Cursor(limit: Int, offset: Int): Filter() {
      /**
       * Clamped to 1..100, e.g. 0 becomes 1 and 250 becomes 100.
       */
      val limit: Int = max(min(limit, 100), 1) // ensures that limit takes a value between 1 and 100
      /**
       * Negative offsets become 0, e.g. -5 becomes 0.
       */
      val offset: Int = max(offset, 0)  // ensures that offset is not negative
    }

    companion object {
      /**
       * Define a filter regarding the date range.
       * The start and end date should both be provided for this filter to work.
       *
       * @param start The start date.
       * @param end The end date.
       * @param timeZone Optional timeZone. If not provided TimeZone.getDefault() is used.
       *
       * @return A [Filter] object.
       */
      @JvmOverloads
      @JvmStatic
      @Deprecated(
        message = "This function will be removed in the future. Use the internal class [Date] instead.",
        replaceWith = ReplaceWith(expression = "Date(start, end, timeZone)", imports = ["com.melriro.mobile.android.portal.trip.TripService.Filter.Date"])
      )
      /**
       * Returns the same filter as the Date constructor, for callers that cannot reach the
       * internal class.
       */
      fun DATE(start: java.util.Date, end: java.util.Date, timeZone: TimeZone = TimeZone.getDefault()): Filter {
        return Date(start, end, timeZone)
      }

      /**
       * Define a filter regarding the pagination.
       * The pagination is defined by providing the parameters [limit] and [offset].
       * The maximum limit is 100 and the minimum is 1. If a different limit value is set, it will be scaled.
       *
       * @param limit The max number of results to return.
       * @param offset The start offset for the search.
       *
       * @return A [Filter] object.
       */
      @JvmStatic
      @Deprecated(
        message = "This function will be removed in the future. Use the internal class [Cursor] instead.",
        replaceWith = ReplaceWith(expression = "Cursor(limit, offset)", imports = ["com.melriro.mobile.android.portal.trip.TripService.Filter.Cursor"])
      )
      /**
       * Clamps limit and offset exactly as Cursor does.
       */
      fun CURSOR(limit: Int, offset: Int): Filter {
        return Cursor(limit, offset)
      }
    }
  }

  //endregion Types
}
