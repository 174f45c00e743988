/*
 * Keeps a key-value map, disabling the time monitor when the map empties and enabling it
 * otherwise; each enable passes a callback that replaces the map with an empty one.
 */
package com.melriro.mobile.android.common

import java.util.HashMap

open class TimeMonitoringStore<K, V>(private val timeMonitor: TimeMonitor) {

    var map: MutableMap<K, V> =
        HashMap()

    operator fun get(key: K) = map[key]

    operator fun set(key: K, value: V?) {
        if (value == null) map.remove(key) else map[key] = value

        if (map.isEmpty()) timeMonitor.disable() else timeMonitor.enable { clear() }
    }

    fun clear() {
        map = HashMap()
    }

}
