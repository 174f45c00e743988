/*
 * The payload is recomputed on every read: values 1.24 and 3 give 1.2,3.0, and an empty array
 * gives an empty payload.
 */
package com.melriro.mobile.android.tripdetection

import com.norsatia.android.provider.Recordable
import java.util.Locale

/**
 * A record of numbers, written with one decimal and separated by commas, e.g. "54.0".
 */
class ShortDoubleArrayRecord(
    val values: DoubleArray,
    override val recordType: Int,
    override val timestamp: Long
) : Recordable {
    override val payload: String
        get() = values.joinToString(",") { String.format(Locale.US, "%.1f", it) }
}
