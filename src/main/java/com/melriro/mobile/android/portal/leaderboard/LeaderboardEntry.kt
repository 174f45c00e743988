package com.melriro.mobile.android.portal.leaderboard

import com.melriro.mobile.android.portal.serializer.SerializerProperty
import com.melriro.mobile.android.portal.serializer.StringToIntTransformer
import com.melriro.mobile.android.portal.user.User

/**
 * LeaderboardEntry holds data which represents an entry of a leaderboard.
 *
 * @property [map] of properties for this entry.
 */
class LeaderboardEntry(map: Map<String, Any>) {

	// The position for this entry.
	@SerializerProperty(value = "position", transformer = StringToIntTransformer::class)
	val position: Int?

	// The points for this entry.
	@SerializerProperty(value = "points", transformer = StringToIntTransformer::class)
	val points: Int?

	// The ID for this entry.
	@SerializerProperty(value = "leaderboardEntryId", transformer = StringToIntTransformer::class)
	val id: String

	// The user for this entry.
	@SerializerProperty("publicUserResource")
	val user: User?

	/**
	 * Create an entry for a leaderboard.
	 */
	init {
		// Whatever the transformer returns that is not an Int leaves the field null.
		this.position = StringToIntTransformer().transformFromJSON(map["position"]) as? Int
		this.points = StringToIntTransformer().transformFromJSON(map["points"]) as? Int
		// The ID is required: a missing or non-String value throws, which also fails the enclosing
		// Leaderboard.
		this.id = map["leaderboardEntryId"] as String
		// A missing or non-map user leaves user null.
		this.user = (map["publicUserResource"] as? Map<String, Any>)?.let { User(it) }
	}

}
