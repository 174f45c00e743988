/*
 * Combines the discount block and the DrivingSummaryV3 list from one response.
 */
package com.melriro.mobile.android.portal.drivingsummary

import com.melriro.mobile.android.portal.serializer.DrivingSummariesTransformer
import com.melriro.mobile.android.portal.serializer.SerializerProperty

class DrivingSummaryAggregate(map: Map<String, Any>) {
    @SerializerProperty("discount")
    val discount: Discount?

    @SerializerProperty(value = "summaries", transformer = DrivingSummariesTransformer::class)
    val summaries: List<DrivingSummaryV3>?

    init {
        // Unlike the other reads, this cast is hard, so a missing or non-map discount throws and
        // discount is never null here.
        this.discount = Discount(map["discount"] as Map<String, Any>)
        // The list cast is unchecked, so element types are not verified.
        this.summaries = DrivingSummariesTransformer().transformFromJSON(map["summaries"]) as? List<DrivingSummaryV3>
    }
}
