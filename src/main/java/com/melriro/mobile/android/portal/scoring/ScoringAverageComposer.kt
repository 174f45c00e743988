/*
 * Supplies the averageScores path for a user, plus a query string fixed at construction.
 * dateRangeQuery builds such a string from two epoch-millisecond times and a reporting period.
 */
package com.melriro.mobile.android.portal.scoring

import com.melriro.mobile.android.portal.URLComposer
import java.text.SimpleDateFormat
import java.util.Locale

class ScoringAverageComposer(private val mQuery: String): URLComposer {
    enum class ReportingType(val value: String) {
        CUSTOM("CUSTOM"),
        DAY("DAY"),
        WEEK("WEEK"),
        MONTH("MONTH");
    }

    companion object {
        /**
         * For ReportingType.WEEK the output has the shape
         * startDate=yyyy-MM-dd&endDate=yyyy-MM-dd&reportingPeriodType=WEEK.
         */
        fun dateRangeQuery(startDate: Long, endDate: Long, reportingType: ReportingType): String {
            return "startDate="+ timeString(startDate) + "&endDate=" + timeString(endDate) + "&reportingPeriodType=" + reportingType.value
        }

        private fun timeString(time: Long): String {
            // SimpleDateFormat.format treats the Long as milliseconds since the epoch and uses the
            // default time zone, so the formatted day depends on the zone. A new formatter is
            // built on each call, so no formatter state is shared between callers.
            return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time)
        }
    }
    override val query: String
        get() = mQuery

    override fun createPath(userID: String): String {
        return "users/$userID/averageScores"
    }
}
