/*
 * Declares indexed get and set of nullable URLs keyed by string.
 */
package com.melriro.mobile.android.common

import java.net.URL

interface URLStore {

    operator fun get(key: String): URL?

    operator fun set(key: String, value: URL?)

}
