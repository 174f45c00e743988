package com.melriro.mobile.android.gateway

import com.melriro.mobile.android.common.EmptyRequest
import com.melriro.mobile.android.common.Request

/**
 * Request that may be cancelled and holds a nested child request.
 */
public class NestedRequest: Request {

    public var childRequest: Request? = null
    public var cancelled = false

    /**
     * Marks this request as cancelled, cancels any child request and replaces it with an empty
     * request.
     */
    public override fun cancel() {
        cancelled = true
        // Only an existing child is cancelled and replaced. A child set after cancel() is kept.
        if (childRequest != null) {
            childRequest?.cancel()
            childRequest = EmptyRequest()
        }
    }
}
