/*
 * Reads an offset as Long (Int widened, Double truncated; others null); writes it back unchanged.
 */
package com.melriro.mobile.android.portal.serializer

internal class TimezoneOffsetTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? = when (value) {
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        else -> null
    }

    override fun transformToJSON(value: Any?): Any? = value
}
