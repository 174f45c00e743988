/*
 * Converts between Date and epoch milliseconds: a Long, Int or Double becomes a Date, and a Date
 * is written as its Long millisecond value.
 */
package com.melriro.mobile.android.portal.serializer

import java.util.Date

class DateTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? {
        return when (value) {
            is Long -> Date(value)
            is Int -> Date(value.toLong())
            is Double -> Date(value.toLong())
            else -> null
        }
    }

    override fun transformToJSON(value: Any?): Any? {
        return (value as? Date)?.time
    }
}
