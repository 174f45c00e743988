/*
 * A MemoryStore of String values keyed by Identity; shared is created lazily, once.
 */
package com.melriro.mobile.android.common

class MemoryTokenStore : MemoryStore<Identity, String>(), TokenStore {
    companion object {
        val shared : MemoryTokenStore by lazy {
            MemoryTokenStore()
        }
    }
}
