/*
 * Builds the discount endpoint for a user: the path users/<id>/discount and a query with one
 * expand term for each requested expansion.
 */
package com.melriro.mobile.android.portal.discount

import com.melriro.mobile.android.portal.URLComposer

class DiscountComposer(
    val expansions: Set<DiscountService.Expansion>
) : URLComposer {

    override fun createPath(userID: String): String {
        return "users/${userID}/discount"
    }

    override val query: String
        get() {
            // Terms are joined with "&". An empty set gives "", and {SCORES} gives
            // "expand=scores".
            val queryBuilder = StringBuilder()
            var first = true
            expansions.forEach { expansion ->
                if (!first) {
                    queryBuilder.append("&")
                }
                // The when is exhaustive, so adding an Expansion value requires a new branch here.
                queryBuilder.append(when (expansion) {
                    DiscountService.Expansion.SCORES -> "expand=scores"
                })
                first = false
            }

            return queryBuilder.toString()
        }

}
