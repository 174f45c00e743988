/*
 * Turns batched magnetic-field readings into a shared record stream. subscribeToRecords samples at
 * SensorProviderManager's magnetic-field rate and maps each batch through transformSensorEvents.
 */
package com.norsatia.android.sensors

import android.content.Context
import com.norsatia.android.provider.RecordProvider
import com.norsatia.android.provider.Recordable
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

abstract class MagneticFieldProvider : SensorProvider(), RecordProvider {
    override val type: Int = Recordable.MAG

    abstract fun subscribeToMagneticFieldUpdates(frequency: Int = mDefaultFrequency): SharedFlow<SensorEvent>?

    abstract fun subscribeToMagneticFieldUpdatesHardFrequency(frequency: Int = 1): SharedFlow<List<SensorEvent>>?

    override fun subscribeToRecords(context: Context): SharedFlow<Recordable> {
        return flow{
            // If no batched subscription is available, collectors see completion without any
            // record.
            val sharedFlow = subscribeToMagneticFieldUpdatesHardFrequency(SensorProviderManager.magneticFieldRecordRate) ?: return@flow
            sharedFlow.collect {
                emit(transformSensorEvents(it))
            }
        }.shareIn(scope.value, SharingStarted.WhileSubscribed(), 0)
    }
}
