package com.melriro.mobile.android.tripdetection

import com.norsatia.android.provider.Recordable
import com.norsatia.android.timekeeper.TimeKeeper

/**
 * A provider we append to trips and uses to save to the trip file when the trip is triggered.
 * Todo, what if a file is being built in post processing, and a new trip starts? wouldn't then the listener.dataUpdated()
 * ... add to the listener's trip file not the one its currently in?
 */
class TripTriggerRecordProvider : BaseProvider() {

    fun onTripTriggered(monitor: Monitor, confidence: Int?) {
        // With no listener the trigger is dropped, not queued.
        if (mListener != null) {
            mListener!!.dataUpdated(onTripTriggeredInfo(monitor, confidence))
        }
    }

    private fun onTripTriggeredInfo(monitor: Monitor, confidence: Int?): StringRecord {
        // For example "SomeMonitor:80", or "SomeMonitor:und" when confidence is null.
        val payload = String.format("%s:%s",
                monitor.javaClass.simpleName,
                if (confidence == null) "und" else confidence)

        val timestamp = TimeKeeper.timeTracker.currentTimeMillis()
        // The timestamp is the time this record is built, not one passed in by the caller.
        return StringRecord(Recordable.TRIP_TRIGGER, payload, timestamp)
    }
}
