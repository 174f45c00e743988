/*
 * Widens Long and Int to Double on read and turns other types into null; values are written back
 * untouched.
 */
package com.melriro.mobile.android.portal.serializer

class DoubleTransformer : Transformer {

    override fun transformFromJSON(value: Any?): Any? = when (value) {
        is Long -> value.toDouble()
        is Int -> value.toDouble()
        is Double -> value
        else -> null
    }

    override fun transformToJSON(value: Any?): Any? = value
}
