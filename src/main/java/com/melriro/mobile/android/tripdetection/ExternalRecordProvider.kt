/*
 * Contract for an external record source with callback registration, enable/disable toggling and
 * trip-start notification.
 */
package com.melriro.mobile.android.tripdetection

interface ExternalRecordProvider {
    fun onTripStarted(timestamp : Long)
    fun add(callback: ExternalRecordCallback)
    fun removeCallback()
    fun enable()
    fun disable()
}
