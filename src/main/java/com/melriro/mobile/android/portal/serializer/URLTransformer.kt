/*
 * Converts a String to a URL and back; any other type yields null.
 */
package com.melriro.mobile.android.portal.serializer

import java.net.URL

internal class URLTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any? = (value as? String)?.let { URL(it) }

    override fun transformToJSON(value: Any?): Any? = (value as? URL)?.toString()
}
