package com.norsatia.android.sensors

import android.hardware.Sensor
import com.norsatia.android.provider.Recordable
import com.norsatia.android.timekeeper.TimeKeeper
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * Abstract class for sensor providers. All sensor providers should extend this
 * class. The sensor providers are responsible for listening to sensor events
 * and transforming them into sensor records.
 */
abstract class SensorProvider {
    /**
     * The scope of the sensor provider. This is used to share the sensor
     * event flows and to launch the coroutines that emit the sensor events.
     */
    protected val scope : Lazy<CoroutineScope> = lazy {
        // Lazy, so the scope is created only on first use. Dispatchers.IO runs the shared flows
        // and launched emits on the IO pool.
        CoroutineScope(Dispatchers.IO)
    }

    /**
     * The type of the sensor. This is used to identify the sensor provider.
     */
    abstract val type: Int

    /**
     * The source of the sensor provider. This is used to identify the sensor
     * provider.
     */
    abstract val source: String


    /**
     * The default frequency setting for the sensor provider.
     */
    protected var mDefaultFrequency: Int = 1


    /**
     * Set the default frequency for the sensor.
     * @param frequency The default frequency.
     */
    fun setDefaultFrequency(frequency: Int) {
        mDefaultFrequency = frequency
    }

    /**
     * Subscribe to the sensor events at a hard frequency.
     *
     * This method is responsible for subscribing to the sensor events and
     * buffering them so they can be reduced to the attached frequency setting.
     * @param sensorEventFlow The flow of sensor events.
     * @param frequency The frequency of the sensor events.
     * @return The shared flow of sensor event lists.
     */
    protected fun subscribeAtHardFrequency(sensorEventFlow: SharedFlow<SensorEvent>,
                                           frequency: Int = 1):
            SharedFlow<List<SensorEvent>>  {
        // shareIn with WhileSubscribed starts collecting the source when the first subscriber
        // arrives and stops when the last one leaves.
        return channelFlow {
            val eventList = mutableListOf<SensorEvent>()
            val numberOfNeededEntries = frequency / 1
            // Takes the buffered events and emits an evenly distributed selection of them
            val timerTask = object : TimerTask() {
                override fun run() {
                    val localList = mutableListOf<SensorEvent>()
                    // The selection works on a copied snapshot, so the buffer can be emptied for
                    // the next batch. The buffer is filled on another thread, hence the lock.
                    val tempList = synchronized(eventList) {
                        eventList.toList().also { eventList.clear() } // Clear the original list
                    }
                    // A second without events gives no batch.
                    if (tempList.isEmpty()) return
                    // Spacing between picked events, e.g. 50 buffered events at frequency 10 gives
                    // 5.0, so indices 0, 5, 10 and so on are taken.
                    val interval = tempList.size / frequency.toFloat()
                    // Select N numbers of evenly distributed events from the tempList
                    for (i in 0 until numberOfNeededEntries) {
                        localList.add(tempList[(interval * i).toInt()])
                    }
                    launch {
                        send(localList)
                    }
                }
            }
            // One batch per second while collected.
            val timer = Timer(true)
            timer.scheduleAtFixedRate(timerTask, 1000L, 1000L)
            try {
                sensorEventFlow.collect {
                    synchronized(eventList) { eventList.add(it) }
                }
            } finally {
                timer.cancel()
            }
        }.shareIn(scope.value, SharingStarted.WhileSubscribed())
    }


    /**
     * Transform the list of sensor events into a sensor record.
     * @param events The list of sensor events to be transformed.
     * @return The sensor record.
     */
    protected fun transformSensorEvents(events : List<SensorEvent>) : Recordable {
        var payload: String
        var recordType: Int
        var rate: Int
        // Only the first event sets the record type, so a list is expected to hold one sensor
        // type. first() throws on an empty list.
        when (events.first()?.sensorType) {
            Sensor.TYPE_ACCELEROMETER -> {
                recordType = Recordable.ACC
                rate = SensorProviderManager.accelerometerRecordRate
            }
            Sensor.TYPE_GYROSCOPE -> {
                recordType = Recordable.GYRO
                rate = SensorProviderManager.gyroscopeRecordRate
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                recordType = Recordable.MAG
                rate = SensorProviderManager.magneticFieldRecordRate
            }
            Sensor.TYPE_GRAVITY -> {
                recordType = Recordable.GRAVITY
                rate = SensorProviderManager.gravityRecordRate
            }
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                recordType = Recordable.ACC_USER
                rate = SensorProviderManager.linearAccelerationRecordRate
            }
            else -> {
                // Unrecognised sensor types are recorded with the accelerometer type.
                recordType = Recordable.ACC
                rate = SensorProviderManager.accelerometerRecordRate
            }
        }
        payload = ""
        // Layout is the record type's rate, then x,y,z per event, e.g. "10,0.100,9.810,-0.020,0.000,9.800,0.010"
        // for two events.
        payload += "$rate,"
        for (j in events.indices) {
            // Locale.US keeps a dot as decimal separator so it cannot clash with the comma
            // delimiter.
            payload += "${String.format(Locale.US,"%.3f", events[j].values[0])},"
            payload += "${String.format(Locale.US,"%.3f", events[j].values[1])},"
            payload += String.format(Locale.US,"%.3f", events[j].values[2])
            if(j < events.size - 1) {
                payload += ","
            }
        }
        // The timestamp is taken when the record is built, not from the events.
        return SensorRecord(recordType,
            TimeKeeper.timeTracker.currentTimeMillis(),
            payload)
    }

    /**
     * Sensor record data class.
     * @param recordType The record type of the sensor event.
     * @param timestamp The timestamp of the sensor event.
     * @param payload The payload of the sensor event.
     */
    data class SensorRecord (
        override val recordType: Int,
        override val timestamp: Long,
        override val payload: String? = null,
    ) : Recordable {
        override fun toString(): String {
            // A null payload prints as "null".
            return "$recordType,$timestamp,$payload"
        }
    }


}
