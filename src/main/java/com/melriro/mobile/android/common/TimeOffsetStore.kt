/*
 * Declares indexed get and set of nullable Long offsets keyed by Identity.
 */
package com.melriro.mobile.android.common

interface TimeOffsetStore {

    operator fun get(key: Identity): Long?

    operator fun set(key: Identity, value: Long?)

}
