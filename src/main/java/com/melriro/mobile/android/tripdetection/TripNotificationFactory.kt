/*
 * Implementors build both notifications; the methods take no arguments and share no state.
 */
package com.melriro.mobile.android.tripdetection

import android.app.Notification

/**
 * Supplies the notifications shown while a trip is recorded.
 */
interface TripNotificationFactory {
    fun getTripRecordingStartedNotification(): Notification
    fun getTripStartedNotification(): Notification
}
