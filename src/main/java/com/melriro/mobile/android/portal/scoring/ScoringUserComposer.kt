package com.melriro.mobile.android.portal.scoring

import com.melriro.mobile.android.portal.URLComposer
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Implementation of [URLComposer] for the required format of the user scoring resource.
 *
 *
 * The parameters are formatted as `yyyy-MM-dd`.
 */
internal class ScoringUserComposer(private val startDate: Long, private val endDate: Long) : URLComposer {

    override fun createPath(userID: String): String =
        "users/$userID/statisticScores"

    /**
     * Time of day is dropped; only the date of each epoch-millisecond bound is sent.
     */
    override val query: String get() =
        "startDate=${timeString(startDate)}&endDate=${timeString(endDate)}"

    /**
     * A new formatter per call avoids sharing a SimpleDateFormat across threads. Locale.US keeps
     * ASCII digits, and the default time zone decides the date.
     */
    private fun timeString(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time)
}
