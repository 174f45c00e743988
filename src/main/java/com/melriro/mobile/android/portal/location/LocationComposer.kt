package com.melriro.mobile.android.portal.location

import com.melriro.mobile.android.portal.URLComposer

// Compose the path to retrieve the users last known location
class LocationComposer : URLComposer {
    /**
     * There are no query parameters; the user is identified only through the path.
     */
    override val query: String?
        get() = null

    override fun createPath(userID: String): String {
        return "users/$userID/lastKnownLocation"
    }
}
