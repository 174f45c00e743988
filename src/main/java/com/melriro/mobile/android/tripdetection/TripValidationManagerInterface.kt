/*
 * Lifecycle controls that TripValidationManager implements by forwarding them to its validators.
 */
package com.melriro.mobile.android.tripdetection

interface TripValidationManagerInterface {
    fun start()

    fun reset()

    fun stop()
}
