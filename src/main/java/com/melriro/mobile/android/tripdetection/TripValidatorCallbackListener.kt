/*
 * Receives a validator's verdict: either the trip is confirmed, or it is discarded with a reason.
 */
package com.melriro.mobile.android.tripdetection

/**
 * Package name: com.melriro.mobile.android.tripdetection
 */
interface TripValidatorCallbackListener{
    fun onTripValidated()
    fun onTripDiscarded(reason: String)
}
