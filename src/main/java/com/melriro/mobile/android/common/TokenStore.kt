/*
 * Declares indexed get and set of nullable token strings keyed by Identity.
 */
package com.melriro.mobile.android.common

interface TokenStore {

    operator fun get(key: Identity): String?

    operator fun set(key: Identity, value: String?)
    
}
