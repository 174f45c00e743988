/*
 * Groups raw event lists from a JSON object into a map keyed by event type. transformFromJSON
 * accepts a JSONObject or a Map, mapAll picks a type for each key, and mapEvents parses that key's
 * list into Events.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.common.toMap
import com.melriro.mobile.android.portal.trip.Event
import org.json.JSONObject

class EventsTransformer : Transformer {

    /**
     * Stores the parsed list under type. A non-list value adds no entry, an empty list adds an
     * empty one, and non-map elements are skipped.
     */
    private fun mapEvents(
        map: MutableMap<Event.EventType, List<Event>>,
        type: Event.EventType,
        events: Any
    ) {
        (events as? List<*>)?.let {
            val list = mutableListOf<Event>()
            it.forEach {
                (it as? Map<*, *>)?.let {
                    try {
                        // Each map is rebuilt as a JSONObject because Event is built from one; an
                        // exception drops only this element.
                        list.add(Event(JSONObject(it)))
                    } catch (e: Exception) {
                        // drop invalid event
                    }
                }
            }
            map[type] = list
        }
    }

    /**
     * Five violation keys map to core event types, and every other key becomes an OtherEventType
     * carrying the key, so "Foo" yields OtherEventType("Foo").
     */
    private fun mapAll(map: Map<String, Any?>): Map<Event.EventType, List<Event>> {
        val eventsMap: MutableMap<Event.EventType, List<Event>> = mutableMapOf()
        map.keys.forEach {
            // A key whose value is null produces no entry.
            val value = map[it] ?: return@forEach
            when (it) {
                "MultiLevelBrakingViolation" -> mapEvents(
                    eventsMap,
                    Event.CoreEventType.BRAKING,
                    value
                )
                "MultiLevelSpeedViolation" -> mapEvents(
                    eventsMap,
                    Event.CoreEventType.SPEEDING,
                    value
                )
                "MultiLevelAccelerationViolation" -> mapEvents(
                    eventsMap,
                    Event.CoreEventType.ACCELERATION,
                    value
                )
                "PostedSpeedLimitViolation" -> mapEvents(
                    eventsMap,
                    Event.CoreEventType.POSTED_SPEED_LIMIT,
                    value
                )
                "MultiLevelCorneringViolation" -> mapEvents(
                    eventsMap,
                    Event.CoreEventType.CORNERING,
                    value
                )
                else -> mapEvents(eventsMap, Event.OtherEventType(it), value)
            }
        }
        return eventsMap
    }

    override fun transformFromJSON(value: Any?): Any? {
        return when (value) {
            is JSONObject -> mapAll(value.toMap())
            is Map<*, *> -> mapAll(value as Map<String, Any>)
            else -> null
        }
    }

    override fun transformToJSON(value: Any?): Any? {
        throw NotImplementedError()
    }
}
