/*
 * Specialises the monitored map store to Identity keys and Long offsets and exposes it as a
 * TimeOffsetStore.
 */
package com.melriro.mobile.android.common

class TimeMonitoringOffsetStore(timeMonitor: TimeMonitor) :
    TimeMonitoringStore<Identity, Long>(timeMonitor), TimeOffsetStore {

    companion object {

        // Resolves the registered TimeMonitor by walking the container chain up from the common container
        val shared: TimeMonitoringOffsetStore by lazy {
            val common = Container.common
            val args = arrayOf<Any?>()
            // The class name serves as the injection key, and toString is used only if there is no
            // canonical name.
            val name = TimeMonitor::class.java.canonicalName ?: TimeMonitor::class.java.toString()
            var container: Container? = common
            while (container != null) {
                // The cast uses as?, so an injection that returns some other type is skipped just
                // like a missing one.
                val monitor = container.injections[name]?.invoke(common, args.asList()) as? TimeMonitor
                if (monitor != null) return@lazy TimeMonitoringOffsetStore(monitor)
                container = container.parent
            }
            // If this throws, the lazy value stays uninitialised, and the next access to shared
            // runs the walk again.
            throw InjectionException.UNDEFINED
        }

    }

}
