package com.melriro.mobile.android.portal.pushNotifications

import androidx.annotation.VisibleForTesting
import com.melriro.mobile.android.portal.URLComposer

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class PushNotificationComposer(
    private val deviceToken: String,
    private val deviceIdentifier: String) : URLComposer {

    override fun createPath(userID: String): String {
        return "users/$userID/devices/$deviceIdentifier"
    }

    /**
     * Built once at construction, so this composer always sends the token it was created with.
     */
    override val query: String = "deviceToken=$deviceToken&appId=2"
}
