/*
 * Looks up a user ID at an API URL using the given headers and delivers it to the callback.
 */
package com.melriro.mobile.android.portal

import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.ResultCallback
import java.net.URL

internal interface UserIdentifier {

    fun identify(identity: Identity, apiURL: URL, headers: Map<String, String>, callback: ResultCallback<String>): Request
}
