package com.melriro.mobile.android.tripdetection

/**
 * Each call is expected to fan out to every validator in the group.
 */
internal interface TripValidationManagerInterface {
    fun start()

    fun reset()

    fun stop()
}
