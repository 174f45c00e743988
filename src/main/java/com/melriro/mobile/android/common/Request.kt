/*
 * Handle to an operation in flight that the caller can cancel.
 */
package com.melriro.mobile.android.common

interface Request {
    fun cancel()
}
