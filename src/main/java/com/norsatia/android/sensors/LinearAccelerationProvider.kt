/*
 * Turns batched linear-acceleration readings into a shared record stream. Subclasses supply the
 * subscriptions, and subscribeToRecords converts each batch into one Recordable.
 */
package com.norsatia.android.sensors

import android.content.Context
import com.norsatia.android.provider.RecordProvider
import com.norsatia.android.provider.Recordable
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

abstract class LinearAccelerationProvider : SensorProvider(), RecordProvider {
    override val type: Int = Recordable.ACC_USER

    abstract fun subscribeToLinearAccelerationUpdates(frequency: Int = mDefaultFrequency): SharedFlow<SensorEvent>?

    abstract fun subscribeToLinearAccelerationUpdatesHardFrequency(frequency: Int = 1): SharedFlow<List<SensorEvent>>?

    override fun subscribeToRecords(context: Context): SharedFlow<Recordable> {
        return flow {
            // A null subscription ends the flow at once with no records.
            val events = subscribeToLinearAccelerationUpdatesHardFrequency(SensorProviderManager.linearAccelerationRecordRate) ?: return@flow
            events.collect{
                emit(transformSensorEvents(it))
            }
        }.shareIn(scope.value, SharingStarted.WhileSubscribed(), 0)
    }
}
