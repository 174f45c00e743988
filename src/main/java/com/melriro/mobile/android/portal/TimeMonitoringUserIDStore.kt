/*
 * Lazily creates one shared user ID store keyed by Identity, backed by TimeMonitoringStore and the
 * first TimeMonitor injection found by walking from the portal container up through its parents.
 */
package com.melriro.mobile.android.portal

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.TimeMonitor
import com.melriro.mobile.android.common.TimeMonitoringStore

class TimeMonitoringUserIDStore(
    timeMonitor: TimeMonitor
) : TimeMonitoringStore<Identity, String>(
    timeMonitor = timeMonitor
), UserIDStore {

    companion object {

        val shared: TimeMonitoringUserIDStore by lazy {
            val portal = Container.portal
            val canonicalName = TimeMonitor::class.java.canonicalName ?: TimeMonitor::class.java.toString()

            // looking up the time monitor injection in the portal container and its parents
            var container: Container? = portal
            while (container != null) {
                // Each factory is invoked with the portal container and an empty argument list,
                // even when found on a parent; results that are not TimeMonitor are skipped.
                val monitor = container.injections[canonicalName]?.invoke(portal, arrayOf<Any>().asList()) as? TimeMonitor
                if (monitor != null) {
                    return@lazy TimeMonitoringUserIDStore(monitor)
                }
                container = container.parent
            }
            // When no container yields a TimeMonitor, this exception escapes the lazy initializer
            // and no value is cached.
            throw InjectionException.UNDEFINED
        }
    }
}
