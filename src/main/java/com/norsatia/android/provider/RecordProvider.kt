/*
 * Exposes the records obtained through a context as a shared flow.
 */
package com.norsatia.android.provider

import android.content.Context
import kotlinx.coroutines.flow.SharedFlow

interface RecordProvider {
    fun subscribeToRecords(context: Context): SharedFlow<Recordable>
}
