package com.melriro.mobile.android.portal.leaderboard

import com.melriro.mobile.android.portal.PortalDetails
import com.melriro.mobile.android.portal.URLComposer

import java.net.URL

/**
 * LeaderboardActionComposer handles conversions for actions on a leaderboard.
 *
 * @property [action] to compose an URL for the Leaderboard action API
 */
class LeaderboardActionComposer(val action: Action) : URLComposer {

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
	private fun createQuery(userID: String): String {
		// The when covers every Action, so a new Action value will not compile until it gets a
		// query word here.
		val action = when (this.action) {
			Action.OPT_IN -> "optin"
			Action.OPT_OUT -> "optout"
		}

		// For example, user "42" with OPT_OUT gives "userId=42&action=optout".
		return "userId=${userID}&action=${action}"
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

		// The relative path is resolved against apiURL: if apiURL's path lacks a trailing slash,
		// its last segment is replaced. A malformed result throws MalformedURLException.
		return URL(portalDetails.apiURL, relativePath)
	}

	/**
	 * Action represents the action for the Leaderboard API.
	 */
	enum class Action {
		OPT_IN,
		OPT_OUT
	}

}
