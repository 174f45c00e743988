/*
 * Declares encryption of a Trip, with the resulting bytes delivered through a ResultCallback
 * instead of returned.
 */
package com.melriro.mobile.android.tripdetection

import com.melriro.mobile.android.common.ResultCallback

/**
 * Enable trip encryption
 */
interface TripEncrypter {
    fun encrypt(trip: Trip, callback: ResultCallback<ByteArray>)
}
