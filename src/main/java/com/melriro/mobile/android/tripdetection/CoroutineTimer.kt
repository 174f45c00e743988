/*
 * Runs one delayed callback at a time on a scope bound to the given dispatcher. createTimer
 * replaces any pending job, and cancelTimer drops it.
 */
package com.melriro.mobile.android.tripdetection

import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CoroutineTimer(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    private val scope = CoroutineScope(ioDispatcher)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var timerJob: Job? = null

    fun createTimer(timeout: Long, onTimeout: () -> Any?) {
        // Cancelling first means a repeated createTimer restarts the countdown instead of letting
        // both callbacks fire.
        timerJob?.cancel()
        timerJob = scope.launch {
            delay(timeout)
            onTimeout()
        }
    }

    fun cancelTimer() {
        timerJob?.cancel()
        timerJob = null
    }
}
