/*
 * Maps event severity between the Ints 1 to 5 and Event.Severity, from VERY_LOW through VERY_HIGH.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.trip.Event

class EventSeverityTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? {
        // Only Int values match, so null, 0, 6, or a Long such as 3L falls back to VERY_LOW.
        return when (value) {
            1 -> Event.Severity.VERY_LOW
            2 -> Event.Severity.LOW
            3 -> Event.Severity.MEDIUM
            4 -> Event.Severity.HIGH
            5 -> Event.Severity.VERY_HIGH
            else -> Event.Severity.VERY_LOW
        }
    }

    override fun transformToJSON(value: Any?): Any? {
        // Any non-severity input writes as 1, the same as VERY_LOW.
        return when (value) {
            Event.Severity.VERY_LOW -> 1
            Event.Severity.LOW -> 2
            Event.Severity.MEDIUM -> 3
            Event.Severity.HIGH -> 4
            Event.Severity.VERY_HIGH -> 5
            else -> 1
        }
    }
}
