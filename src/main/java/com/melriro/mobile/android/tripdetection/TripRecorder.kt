/*
 * Gathers records from three kinds of sources into one Trip while recording, then post-processes
 * that trip on stop. Providers report through dataUpdated, with this class set as their listener.
 * External record providers get a callback that forwards to dataUpdated only while state is
 * RECORDING. Record providers are collected in coroutines on an IO scope and add straight to the
 * trip. start sets up all three groups and stop takes them down before running PostProcessor and
 * returning the trip.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context

import com.norsatia.android.log.Log
import com.norsatia.android.provider.RecordProvider
import com.norsatia.android.provider.Recordable
import com.norsatia.android.timekeeper.TimeKeeper

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class TripRecorder(
        val context: Context, configuration: Configuration,
) : ProviderListener {

    protected var mInternalTripCallbacks: InternalTripLifeCycleCallbacks? = null

    private val recordProviders: MutableList<RecordProvider> = mutableListOf()

    private var state: State = State.NOT_RECORDING

    private val recordProviderJobs: MutableList<Job> = mutableListOf()

    /**
     * Created on first access, which only happens in start when at least one record provider has
     * been added.
     */
    private val scope: Lazy<CoroutineScope> = lazy { CoroutineScope(Dispatchers.IO) }

    fun setInternalTripLifeCycleCallbacks(callbacks: InternalTripLifeCycleCallbacks) {
        mInternalTripCallbacks=callbacks
    }

    /**
     * The only trip this recorder fills; it is never replaced, so stop returns this same object
     * and a later start keeps adding to it.
     */
    val recordingTrip: Trip = Trip()
    val providers: ArrayList<Provider> = ArrayList()
    /**
     * Declared before the init block so it is already assigned when generateTripId reads it;
     * Kotlin runs initializers in declaration order, and moving this below init would make the !!
     * there throw.
     */
    protected val mConfiguration: Configuration? = configuration
    private val mExternalProviders: List<ExternalRecordProvider>

    init {
        recordingTrip.tripId = generateTripId()
        val externalRecordProviders = configuration.externalRecordProviders
        // Each configured factory is invoked once here; the providers only receive a callback and
        // are enabled later, in start.
        mExternalProviders = externalRecordProviders.map { factory -> factory.make() }
    }

    fun addProvider(provider: Provider) {
        providers.add(provider)
    }

    fun addRecordProvider(recordProvider: RecordProvider) {
        recordProviders.add(recordProvider)
    }

    fun start(timestamp: Long) {
        // Set before wiring so external callbacks that fire as soon as enable() runs are already
        // accepted.
        state = State.RECORDING

        // Start producers
        for (i in providers.indices) {
            providers[i].setProviderListener(this)
            providers[i].start(context)
        }

        for (provider in mExternalProviders) {
            listen(provider)
        }

        for (provider in recordProviders) {
            // Each collection runs until its job is cancelled in stop; records go to the trip
            // directly, bypassing dataUpdated and its logging.
            recordProviderJobs.add(scope.value.launch {
                provider.subscribeToRecords(context).collect {
                    recordingTrip.addRecord(it)
                }
            })
        }
    }

    fun stop(timestamp: Long): Trip {
        // Set first so any external record arriving during teardown is dropped by the check in
        // listen.
        state = State.NOT_RECORDING

        //Stop producers
        for (i in providers.indices) {
            providers[i].stop()
            providers[i].setProviderListener(null)
        }

        for (job in recordProviderJobs) {
            job.cancel()
        }

        for (provider in mExternalProviders) {
            ignore(provider)
        }

        val trip: Trip = recordingTrip
        PostProcessor(mConfiguration, trip).postProcess()
        return trip
    }

    fun onTripStarted() {
        for (provider in mExternalProviders) {
            provider.onTripStarted(recordingTrip.tripStartTime)
        }
    }

    override fun dataUpdated(record: Recordable) {
        recordingTrip.addRecord(record)

        Log.d("TripRecorder", String.format(Locale.US, "Rec: %d %s", record.recordType, record.payload))

    }

    fun setTransportMode(transportMode: Trip.TransportMode): Boolean {
        recordingTrip.transportMode = transportMode
        // Always reports success; neither the mode nor the recording state is checked.
        return true
    }

    val tripId: String
        get() = recordingTrip.tripId

    /**
     * Builds "<uuid>_<millis>_3.csv"; for uuid abc at 1000 ms this gives abc_1000_3.csv.
     */
    fun generateTripId(): String =
            String.format(Locale.US, "%s_%d_%s.csv",
                    mConfiguration!!.uuid, 
                    TimeKeeper.timeTracker.currentTimeMillis(),
                    "3")

    private fun listen(it: ExternalRecordProvider) {
        it.add(object : ExternalRecordCallback {
            override fun provide(record: ExternalRecord) {
                // Callbacks that arrive while not recording are dropped, not queued.
                if (state == State.RECORDING) {
                    dataUpdated(record)
                }
            }

        })
        it.enable()
    }

    private fun ignore(it: ExternalRecordProvider) {
        it.disable()
        it.removeCallback()
    }

    private enum class State {
        RECORDING, NOT_RECORDING
    }

}
