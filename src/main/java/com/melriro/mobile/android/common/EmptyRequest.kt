/*
 * Implements Request with a cancel that does nothing, so calling it any number of times changes
 * nothing.
 */
package com.melriro.mobile.android.common

/**
 * A request that has nothing to cancel.
 */
class EmptyRequest : Request {
    override fun cancel() {}
}
