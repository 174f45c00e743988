/*
 * Receives each ExternalRecord that a provider hands over through provide.
 */
package com.melriro.mobile.android.tripdetection

interface ExternalRecordCallback {
    fun provide(record: ExternalRecord)
}
