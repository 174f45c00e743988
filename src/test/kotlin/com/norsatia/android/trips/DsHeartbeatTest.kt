/*
 * These tests cover DsHeartbeat. startHeartbeat enqueues unique periodic work named after the
 * DsHeartbeat class, HeartbeatWorker sends one request to the REST server from the StandIns rule,
 * and stopHeartbeat cancels the work. A test WorkManager with a SynchronousExecutor is set up
 * first so enqueued work is visible at once.
 */
package com.norsatia.android.trips

import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.melriro.mobile.android.common.Identity
import com.norsatia.android.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class DsHeartbeatTest {

    @get:Rule val standIns = StandIns()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The work is found by its unique name, and single() fails if more than one entry exists.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(DsHeartbeat::class.java.name).get().single()

    /** Runs the worker off the main thread while this one idles the main looper. */
    private fun runWorker(): ListenableWorker.Result {
        val worker = TestListenableWorkerBuilder.from(app, DsHeartbeat.HeartbeatWorker::class.java).build()
        val result = AtomicReference<ListenableWorker.Result>()
        // doWork suspends, so it runs under runBlocking on its own thread, and the result is
        // polled for up to 20 s.
        Thread { result.set(runBlocking { worker.doWork() }) }.start()
        until(20_000) { result.get() != null }
        return result.get()
    }

    @Test
    fun heartbeatIsScheduledReachesTheGatewayAndStops() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // A 900_000 ms interval is 15 minutes, the smallest periodic interval WorkManager accepts.
        DsHeartbeat.startHeartbeat(app, Identity(API_KEY, EXTERNAL_ID), 900_000)
        val info = work()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        // The first run is delayed by 30 s, and the work only runs with a connected network.
        assertEquals(30_000L, info.initialDelayMillis)
        assertEquals(900_000L, info.periodicityInfo!!.repeatIntervalMillis)

        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The heartbeat is a GET to the root path whose request text includes permissionsMissing.
        val sent = standIns.rest.requests.single { it.startsWith("GET / ") }
        assertTrue(sent, sent.contains("permissionsMissing"))
        // With the server down, the worker returns failure, not retry. The finally block restarts
        // the server even if the assertion fails.
        standIns.rest.stop()
        try {
            assertEquals(ListenableWorker.Result.failure(), runWorker())
        } finally {
            standIns.startRest()
        }

        DsHeartbeat.stopHeartbeat(app)
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }
}
