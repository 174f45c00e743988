package com.melriro.mobile.android.portal.trip

import com.melriro.mobile.android.portal.URLComposer

/**
 * Creates paths for resource trips.
 * @param tripID ID of trip whose data should be fetched.
 * @param expansions List of expansions to make.
 */
class TripResourceComposer(private val tripID: String,
                           val expansions: Set<TripService.Expansion>) : URLComposer {
    /**
     * Path of resource trip.
     */
    override fun createPath(userID: String) = "trips/${tripID}"

    /**
     * Query for fetching a single resource trip.
     */
    override val query: String get() = expansions.joinToString("&") {
        // Keep this mapping the same as in TripCollectionComposer. No expansions gives an empty
        // string, not null.
        when (it) {
            TripService.Expansion.EVENTS -> "expand=events"
            TripService.Expansion.SCORES -> "expand=scores"
            TripService.Expansion.GEOMETRY -> "expand=points"
            TripService.Expansion.USER -> "expand=user"
        }
    }
}
