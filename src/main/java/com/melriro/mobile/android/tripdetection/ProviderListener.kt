/*
 * Receives each record a Provider produces, with one call per record.
 */
package com.melriro.mobile.android.tripdetection

import com.norsatia.android.provider.Recordable

interface ProviderListener {
    fun dataUpdated(record: Recordable)
}
