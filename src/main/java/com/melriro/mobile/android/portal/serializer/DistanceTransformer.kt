/*
 * Scales numbers by 1000 in both directions and always returns a Double; non-numeric input gives
 * null.
 */
package com.melriro.mobile.android.portal.serializer

class DistanceTransformer : Transformer {
    companion object {
        /**
         * Reading multiplies and writing divides, so 2.5 reads as 2500.0.
         */
        val factor = 1000
    }

    override fun transformFromJSON(value: Any?): Any? {
        return when (value) {
            is Double -> value * factor
            is Int -> value * factor.toDouble()
            is Long -> value * factor.toDouble()
            else -> null
        }
    }

    override fun transformToJSON(value: Any?): Any? {
        return when (value) {
            is Double -> value / factor
            is Int -> value / factor.toDouble()
            is Long -> value / factor.toDouble()
            else -> null
        }
    }
}
