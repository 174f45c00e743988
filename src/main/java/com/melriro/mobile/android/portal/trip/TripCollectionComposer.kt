package com.melriro.mobile.android.portal.trip

import com.melriro.mobile.android.portal.URLComposer
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Creates paths for collection trip routes.
 * @param otherUserID ID of user whose trips should be fetched. If null then self.
 * @param logbook True for logbook trips, false for regular trips.
 * @param expansions List of expansions to make.
 * @param filters List of filters to apply.
 */
class TripCollectionComposer(private val logbook: Boolean,
                             private val otherUserID: String?,
                             private val filters: Set<TripService.Filter>,
                             val expansions: Set<TripService.Expansion>) : URLComposer {
    /**
     * Path of resource for current user.
     */
    override fun createPath(userID: String) = "users/${otherUserID ?: userID}${if (logbook) { "/logbook/trips" } else { "/trips" }}"

    /**
     * Query for fetching either regular or logbook trips.
     */
    override val query: String get() {
        // Create a list of query components
        val queryParts = expansions.map {
            // This when is exhaustive over Expansion, so a new expansion needs a branch here and
            // in TripResourceComposer. Parts follow the set's iteration order.
            when (it) {
                TripService.Expansion.EVENTS -> "expand=events"
                TripService.Expansion.SCORES -> "expand=scores"
                // GEOMETRY is sent as "points", not "geometry".
                TripService.Expansion.GEOMETRY -> "expand=points"
                TripService.Expansion.USER -> "expand=user"
            }
        }.toMutableList()

        // For each filter add a query part
        for (filter in filters) {
            when (filter) {
                is TripService.Filter.Cursor -> {
                    // Limit and offset always travel together as one part.
                    queryParts.add("limit=${filter.limit}&offset=${filter.offset}")
                }

                is TripService.Filter.Date -> {
                    val start = filter.start
                    val end = filter.end
                    val timeZone = filter.timeZone

                    // A date filter whose start is after its end is dropped, so no date range is
                    // sent at all.
                    if (start <= end) {
                        // Dates are formatted in the filter's own time zone, so one instant can
                        // fall on different calendar days in different zones. Locale.ENGLISH keeps
                        // the digits fixed whatever the device locale.
                        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { this.timeZone = timeZone }
                        queryParts.add("startDate=${formatter.format(start)}&endDate=${formatter.format(end)}")
                    }
                }
            }
        }

        // Return a query string of all parts
        return queryParts.joinToString("&")
    }
}
