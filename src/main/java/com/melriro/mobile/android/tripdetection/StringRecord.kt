package com.melriro.mobile.android.tripdetection

import com.norsatia.android.provider.Recordable

/**
 * A record whose payload is plain text.
 */
class StringRecord(
    override val recordType: Int,
    override val payload: String,
    override val timestamp: Long
) : Recordable
