/*
 * Converts between String and Int, with other types giving null; a non-numeric string such as
 * "12a" throws NumberFormatException.
 */
package com.melriro.mobile.android.portal.serializer

class StringToIntTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? {
        return (value as? String)?.toInt()
    }

    override fun transformToJSON(value: Any?): Any? {
        return (value as? Int)?.toString()
    }
}
