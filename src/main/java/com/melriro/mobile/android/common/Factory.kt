/*
 * Produces a value when make is called; a Kotlin lambda implements it directly.
 */
package com.melriro.mobile.android.common

fun interface Factory<T> {
    fun make(): T
}
