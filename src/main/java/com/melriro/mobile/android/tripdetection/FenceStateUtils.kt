/*
 * Reads the fence key and current state from an Awareness fence Intent using FenceState.extract.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Intent
import com.google.android.gms.awareness.fence.FenceState

open class FenceStateUtils {
    fun retrieveFenceKey(intent: Intent): String? {
        val fenceState = FenceState.extract(intent)
        return fenceState.fenceKey
    }

    /**
     * Parses the intent anew and shares nothing with retrieveFenceKey.
     */
    fun retrieveCurrentState(intent: Intent): Int {
        val fenceState = FenceState.extract(intent)
        return fenceState.currentState
    }
}
