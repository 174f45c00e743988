/*
 * Adds orElse, which runs the block only when the receiver is null and returns its result.
 */
package com.melriro.mobile.android.common

internal fun <T> T?.orElse(block: () -> T) = this ?: block()
