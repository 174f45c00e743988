/*
 * Builds a list of DrivingSummaryV3, one per map in the JSON list, in the same order.
 */
package com.melriro.mobile.android.portal.serializer

import com.melriro.mobile.android.portal.drivingsummary.DrivingSummaryV3

class DrivingSummariesTransformer : Transformer {
    override fun transformFromJSON(value: Any?): Any {
        val summaries = mutableListOf<DrivingSummaryV3>()
        // Null or non-list input throws here instead of yielding null.
        val payload = value as List<Map<String, Any>>
        payload.forEach { summaryPayload ->
            summaries.add(DrivingSummaryV3(summaryPayload))
        }
        return summaries
    }

    override fun transformToJSON(value: Any?): Any? {
        return null
    }
}
