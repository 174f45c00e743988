/*
 * Holds one device record built from a decoded response map, where any key that is missing or
 * holds a value of another type becomes null for strings and false for flags.
 */
package com.melriro.mobile.android.portal.device

class Device constructor(
    map: Map<String, Any>
) {

    internal val deviceType: String? = map["deviceType"] as? String
    internal val enrollmentDeviceId: String? = map["enrollmentDeviceId"] as? String
    val identifier: String? = map["identifier"] as? String
    internal val serialNumber: String? = map["serialNumber"] as? String
    internal val pushNotificationToken: String? = map["pushNotificationToken"] as? String
    /**
     * The map key differs from the property name here.
     */
    internal val pushNotificationsAreEnabled: Boolean = map["enablePushNotifications"] as? Boolean ?: false
    val dataCollectionIsActive: Boolean = map["activeForDataCollection"] as? Boolean ?: false

}
