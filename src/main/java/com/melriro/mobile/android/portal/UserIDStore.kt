/*
 * Maps each Identity to an optional user ID through indexing operators.
 */
package com.melriro.mobile.android.portal

import com.melriro.mobile.android.common.Identity

internal interface UserIDStore {

    operator fun get(key: Identity): String?

    operator fun set(key: Identity, value: String?)
}
