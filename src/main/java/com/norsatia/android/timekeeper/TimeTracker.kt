package com.norsatia.android.timekeeper

/**
 * TimeTracker (a wrapper on [System.currentTimeMillis] and [android.os.SystemClock.elapsedRealtime]
 * for TimeKeeping)
 */
interface TimeTracker {

    fun currentTimeMillis(): Long
    /**
     * Mirrors SystemClock.elapsedRealtime: time since boot, unaffected by wall-clock changes.
     */
    fun elapsedRealtime(): Long

}
