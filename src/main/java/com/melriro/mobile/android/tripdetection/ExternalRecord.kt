/*
 * Recordable whose type, timestamp and payload default to unknown, the construction time in
 * milliseconds and empty text.
 */
package com.melriro.mobile.android.tripdetection

import com.norsatia.android.provider.Recordable
import java.util.Date

class ExternalRecord(
    override val recordType: Int = Recordable.UNKNOWN,
    override val timestamp: Long = Date().time,
    override val payload: String? = "") : Recordable
