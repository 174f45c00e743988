package com.norsatia.android.timekeeper

import android.os.SystemClock
import androidx.annotation.VisibleForTesting

/**
 * Private constructor: the instance comes from timeTracker, or from a test through setInstance.
 */
class TimeKeeper private constructor() : TimeTracker {

    override fun currentTimeMillis(): Long = System.currentTimeMillis()
    override fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    companion object {
        private var sTimeKeeper: TimeTracker? = null

        @JvmStatic
        val timeTracker: TimeTracker
            get() {
                // Built lazily on first read. After setInstance(null), the next read creates a
                // fresh system-backed clock.
                if (sTimeKeeper == null) {
                    sTimeKeeper = TimeKeeper()
                }
                return sTimeKeeper!!
            }


        /**
         * Will be used for testing algorithms using custom implementation/wrapper to
         * override [System.currentTimeMillis] and [SystemClock.elapsedRealtime]
         *
         * @param timeWrapper implementation of [TimeTracker]
         */
        @JvmStatic
        @VisibleForTesting
        fun setInstance(timeWrapper: TimeTracker?) {
            // Passing null drops any test clock, so timeTracker goes back to the system clock.
            sTimeKeeper = timeWrapper
        }

    }

}
