package com.melriro.mobile.android.portal.trip

/**
 * Smart logbook entries will be wrapped. It only contains a list of [trips][Trip].
 * @param map containing information to retrieve the trips.
 */
class LogbookWrapper(map: Map<String, Any?>) {

    /**
     * A missing or non-map "trip" entry throws here rather than being skipped.
     */
    class TripWrapper(map: Map<String, Any?>) {

        /** Trip instance.  */
        val trip: Trip = Trip(map["trip"] as Map<String, Any>)

    }

    val tripWrappers: List<TripWrapper>

    /**
     * Default [LogbookWrapper] constructor.
     *
     * @param map [Map] which will be retrieved after the JSON parsing.
     */
    init {
        // A missing "items" key gives an empty list. A non-list value, or any item that is not a
        // map, throws ClassCastException and fails the whole wrapper.
        tripWrappers = if (map.containsKey("items")) {
            val items = map["items"] as List<Any?>
            items.map { TripWrapper(it as Map<String, Any>) }
        } else {
            emptyList()
        }
    }
}
