/*
 * A MemoryStore of URL values keyed by String; shared is created lazily, once.
 */
package com.melriro.mobile.android.common

import java.net.URL

class MemoryURLStore : MemoryStore<String, URL>(), URLStore {
    companion object {
        val shared : MemoryURLStore by lazy {
            MemoryURLStore()
        }
    }
}
