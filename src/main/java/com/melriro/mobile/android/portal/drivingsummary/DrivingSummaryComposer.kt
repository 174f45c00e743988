package com.melriro.mobile.android.portal.drivingsummary

import android.annotation.SuppressLint

import com.melriro.mobile.android.portal.PortalDetails
import com.melriro.mobile.android.portal.URLComposer

import java.net.URL
import java.text.SimpleDateFormat

/**
 * Composes the URL and query parameters for fetching driving summaries.
 *
 * This class constructs the path and query parameters required for the API request.
 * It uses the provided filters and expansions to include in the query string.
 *
 * The path is constructed as "users/{userId}/drivingSummary".
 *
 * The query parameters are constructed based on the following rules:
 * - Expansions:
 *   - `DRIVER_DETECTION`: Adds `expand=userTrainingStatus`.
 * - Filters:
 *   - `Date`: Adds `startDate` and `endDate` parameters with dates formatted as `yyyy-MM-dd`.
 *
 * @param filters A set of filters to apply to the query.
 * @param expansions A set of expansions to include in the query.
 */
internal class DrivingSummaryComposer(
    private val filters: Set<DrivingSummaryService.Filter>,
    private val expansions: Set<DrivingSummaryService.Expansion>)
    : URLComposer {

    override fun createPath(userID: String): String = "users/$userID/drivingSummary"

    /**
     * A new SimpleDateFormat is built on each call, so no instance is shared between threads. It
     * uses the default time zone, so 0L gives 1970-01-01 in UTC but 1969-12-31 west of UTC.
     */
    @SuppressLint("SimpleDateFormat")
    private fun convertTimeIntoString(time: Long): String = SimpleDateFormat("yyyy-MM-dd").format(time)

    override val query: String get() = expansions.joinToString(separator = "?") {
        when (it) {
            // The when covers every Expansion constant, so adding a constant will not compile
            // until it gets a query term here.
            DrivingSummaryService.Expansion.DRIVER_DETECTION -> "expand=userTrainingStatus"
        }
    } + "&" + filters.joinToString(separator = "&") {
        when (it) {
            is DrivingSummaryService.Filter.Date -> "startDate=${convertTimeIntoString(it.startDate)}&endDate=${convertTimeIntoString(it.endDate)}"
        }
    }
}
