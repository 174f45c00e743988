/*
 * Passes values through unchanged in both directions, for fields needing no conversion.
 */
package com.melriro.mobile.android.portal.serializer

class DefaultTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? {
        return value
    }

    override fun transformToJSON(value: Any?): Any? {
        return value
    }
}
