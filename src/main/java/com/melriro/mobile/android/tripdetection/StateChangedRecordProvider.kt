/*
 * Turns each drive-state transition into a string record formatted as "old:new", stamped with
 * TimeKeeper's current time and passed to the listener. A transition is dropped when either state
 * is null or no listener is set.
 */
package com.melriro.mobile.android.tripdetection

import com.norsatia.android.provider.Recordable
import com.norsatia.android.timekeeper.TimeKeeper

class StateChangedRecordProvider : BaseProvider() {
    fun onStateChanged(oldState: DriveManager.State?, newState: DriveManager.State?) {
        if (mListener != null && oldState != null && newState != null) {
            mListener!!.dataUpdated(stateChangedInfo(oldState, newState))
        }
    }

    private fun stateChangedInfo(oldState: DriveManager.State, newState: DriveManager.State): StringRecord {
        val output = String.format("%s:%s", oldState.toString(), newState.toString())
        val time = TimeKeeper.timeTracker.currentTimeMillis()
        return StringRecord(Recordable.DM_STATE_CHANGE, output, time)
    }
}
