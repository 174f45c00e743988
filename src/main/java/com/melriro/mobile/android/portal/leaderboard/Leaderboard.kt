package com.melriro.mobile.android.portal.leaderboard

import com.melriro.mobile.android.portal.serializer.SerializerProperty

/**
 * Leaderboard holds data which represents a leaderboard.
 *
 * @property [map] of properties for this leaderboard.
 */
class Leaderboard(map: Map<String, Any>) {

	// The opt-in flag for the leaderboard.
	@SerializerProperty("isOptedIn")
	var isOptedIn: Boolean? = false
		internal set

	// The in leaderboard flag for the leaderboard.
	@SerializerProperty("isInLeaderboard")
	var isInLeaderboard: Boolean? = false
		private set

	// The in top flag for the leaderboard.
	@SerializerProperty("isInTop")
	var isInTop: Boolean? = false
		private set

	// The entries for the leaderboard.
	@SerializerProperty("entries")
	val entries: List<LeaderboardEntry>

	/**
	 * Create a leaderboard object.
	 */
	init {
		// Map keys differ from the annotation names; a missing or non-Boolean value sets null,
		// replacing the false initializer.
		this.isOptedIn = map["optedIn"] as? Boolean
		this.isInLeaderboard = map["inLeaderboard"] as? Boolean
		this.isInTop = map["inTop"] as? Boolean

		// A missing or non-list value gives an empty list; each element must be a map, or
		// construction throws.
		val entries = map["leaderboardEntries"] as? List<*>
		this.entries = entries?.map { LeaderboardEntry(it as Map<String, Any>) } ?: emptyList()
	}

}
