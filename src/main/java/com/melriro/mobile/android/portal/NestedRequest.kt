/*
 * A request whose child can be swapped as work moves on; cancel sets the flag, cancels any current
 * child and replaces it with an EmptyRequest.
 */
package com.melriro.mobile.android.portal

import com.melriro.mobile.android.common.EmptyRequest
import com.melriro.mobile.android.common.Request

class NestedRequest : Request {

    var cancelled = false

    var childRequest: Request? = null

    override fun cancel() {
        cancelled = true
        if (childRequest != null) {
            childRequest?.cancel()
            childRequest = EmptyRequest()
        }
    }
}
