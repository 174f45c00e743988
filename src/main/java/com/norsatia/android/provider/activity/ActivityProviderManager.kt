/*
 * Holds the app-wide activity providers as mutable singletons that default to the Gms
 * implementations and can be replaced at runtime.
 */
package com.norsatia.android.provider.activity

import com.norsatia.android.provider.activity.mobile.GmsActivityProvider
import com.norsatia.android.provider.activity.mobile.GmsActivityUpdateProvider

object ActivityProviderManager {
    var activityProvider: DsActivityProvider = GmsActivityProvider()

    var activityUpdateProvider: DsActivityUpdateProvider = GmsActivityUpdateProvider()
}
