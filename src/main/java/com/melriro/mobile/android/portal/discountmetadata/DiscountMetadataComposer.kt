/*
 * Names the discountMetadata endpoint; the path ignores userID and no query is sent.
 */
package com.melriro.mobile.android.portal.discountmetadata

import com.melriro.mobile.android.portal.URLComposer

class DiscountMetadataComposer : URLComposer {

    override fun createPath(userID: String): String {
        return "discountMetadata"
    }

    override val query: String? = null
}
