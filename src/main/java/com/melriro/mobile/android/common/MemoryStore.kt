/*
 * HashMap-backed store: get returns null for an absent key, and setting null removes the key.
 */
package com.melriro.mobile.android.common

import java.util.HashMap

open class MemoryStore<K, V> {

    var map: MutableMap<K, V> =
        HashMap()

    operator fun get(key: K) = map[key]

    operator fun set(key: K, value: V?) {
        if (value == null) map.remove(key) else map[key] = value
    }

}
