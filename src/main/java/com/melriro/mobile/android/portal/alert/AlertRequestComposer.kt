/*
 * Builds the settings request for an alert target: a path under the given user, plus a query
 * naming the target's id and kind.
 */
package com.melriro.mobile.android.portal.alert

import com.melriro.mobile.android.portal.URLComposer

open class AlertRequestComposer(
    val target: Alert.Target?
) : URLComposer {
    override fun createPath(userID: String): String = "users/$userID/settings/"

    /**
     * A null target gives an empty query.
     */
    override val query: String get() = when (target?.type) {
        Alert.Target.Type.DRIVER -> "targetId=${target.id}&targetType=user"
        Alert.Target.Type.VEHICLE -> "targetId=${target.id}&targetType=vehicle"
        Alert.Target.Type.ACCOUNT -> "targetId=${target.id}&targetType=account"
        else -> ""
    }
}
