package com.melriro.mobile.android.portal.leaderboard

import com.melriro.mobile.android.portal.DateComponents
import com.melriro.mobile.android.portal.PortalDetails
import com.melriro.mobile.android.portal.URLComposer
import com.melriro.mobile.android.portal.serializer.GenderTransformer

import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * LeaderboardResourceComposer handles conversions for a leaderboard resource.
 *
 * @property [dateComponents] for the date of the request.
 * @property [filters] to filters the leaderboard.
 */
class LeaderboardResourceComposer(val dateComponents: DateComponents, val filters: Set<LeaderboardService.Filter>) : URLComposer {

	// The query for this compose.
	override val query: String? = null

	/**
	 * Path for this composer. The path is always "leaderboards".
	 *
	 * @param userID of the request.
	 *
	 * @return the "leaderboards" path.
	 */
	override fun createPath(userID: String): String {
		return "leaderboards"
	}

	/**
	 * Query for this composer.
	 *
	 * @param userID of the request.
	 *
	 * @return The content of the query.
	 */
	fun createQuery(userID: String): String {
		val queries: MutableList<String> = mutableListOf()

		// userId and localDate always come first; filter parameters follow in the set's iteration
		// order.
		queries.add("userId=${userID}")
		queries.add("localDate=${this.dateString}")

		// Filters are data classes, so equal filters collapse in the set. Two different filters of
		// one kind each add their parameters, repeating the key.
		this.filters.forEach {
			if (it is LeaderboardService.Filter.Age) {
				// IntRange bounds are inclusive: 18..25 gives "age_lower=18&age_upper=25".
				queries.add("age_lower=${it.range.first}")
				queries.add("age_upper=${it.range.last}")
			} else if (it is LeaderboardService.Filter.Gender) {
				val encodedGender = GenderTransformer().transformToJSON(it.gender)

				// A gender with no encoding adds no gender parameter, so the request is not
				// filtered by gender.
				if (encodedGender != null) {
					queries.add("gender=${encodedGender}")
				}
			} else if (it is LeaderboardService.Filter.PostalCode) {
				queries.add("location=${URLEncoder.encode(it.postalCode, "UTF-8")}")
			}
		}

		return queries.joinToString("&")
	}

	/**
	 * The date converted to a string.
	 *
	 * @return the string representation (format: yyyy-MM-dd) of the given date.
	 */
	val dateString: String
		get() {
			// Locale.ENGLISH keeps the digits ASCII on any device locale. The date is formatted in
			// the device's default time zone. A new formatter is built on each access because
			// SimpleDateFormat instances must not be shared across threads.
			val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
			return formatter.format(this.dateComponents.date)
		}

	/**
	 * Converts a portal details to an URL for this composer.
	 *
	 * @param portalDetails to convert to an URL.
	 *
	 * @return the URL from the given portal details.
	 */
	override fun convert(portalDetails: PortalDetails): URL? {
		val query = this.createQuery(portalDetails.userID)
		val relativePath = "${this.createPath(portalDetails.userID)}?${query}"

		// The path is resolved against apiURL the same way as for leaderboard actions.
		return URL(portalDetails.apiURL, relativePath)
	}

}
