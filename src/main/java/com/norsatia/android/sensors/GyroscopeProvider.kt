/*
 * Abstract gyroscope source whose record stream collects batched readings at the gyroscope record
 * rate and converts every batch into one record with transformSensorEvents.
 */
package com.norsatia.android.sensors

import android.content.Context
import com.norsatia.android.provider.RecordProvider
import com.norsatia.android.provider.Recordable
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

abstract class GyroscopeProvider : SensorProvider(), RecordProvider {
    override val type: Int = Recordable.GYRO
    abstract fun subscribeToGyroscopeUpdates(frequency: Int = mDefaultFrequency): SharedFlow<SensorEvent>?
    abstract fun subscribeToGyroscopeUpdatesHardFrequency(frequency: Int = 1): SharedFlow<List<SensorEvent>>?
    override fun subscribeToRecords(context: Context): SharedFlow<Recordable> {
        // WhileSubscribed with replay 0 keeps the hard-frequency subscription alive only while
        // collectors exist; new collectors get no past records.
        return flow {
            // A null result from the subclass completes the flow with nothing emitted.
            val updates = subscribeToGyroscopeUpdatesHardFrequency(SensorProviderManager.gyroscopeRecordRate) ?: return@flow

            updates.collect {
                emit(transformSensorEvents(it))
            }
        }.shareIn(scope.value, started = SharingStarted.WhileSubscribed(), replay = 0)
    }
}
