/*
 * Builds a subscriptions path with no query, for example "users/42/subscriptions" for userID "42".
 */
package com.melriro.mobile.android.portal.subscription

import com.melriro.mobile.android.portal.URLComposer

internal class SubscriptionsComposer : URLComposer {
    override val query: String? = null

    override fun createPath(userID: String): String = "users/$userID/subscriptions"
}
