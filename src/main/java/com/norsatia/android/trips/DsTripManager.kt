/*
 * initializeTripManager must run first. It builds the TripManager held in gta and routes its
 * status callbacks to publishStatus, and the trip calls throw SdkNotInitializedProperlyException
 * without it. initializeFileUploader supplies the identity that the uploader, the heartbeat and
 * the device activation all read. enableTripManager wires gta's start, stop and trip-data
 * callbacks, where each trip's bytes are written by TripFileWriter and then uploaded. state holds
 * the last transition, and every publish packs it with gta and the uploader into one DsTripStatus.
 */
package com.norsatia.android.trips

import android.app.Application
import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.PeriodicWorkRequest
import com.melriro.mobile.android.common.Callback
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.DeviceIdentifier
import com.melriro.mobile.android.common.Factory
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.device.Device
import com.melriro.mobile.android.portal.device.DeviceService
import com.melriro.mobile.android.tripdetection.Configuration
import com.melriro.mobile.android.tripdetection.ExternalRecordProvider
import com.melriro.mobile.android.tripdetection.Status
import com.melriro.mobile.android.tripdetection.TelemetryEvent
import com.melriro.mobile.android.tripdetection.TripManager
import com.melriro.mobile.android.tripdetection.TripNotificationFactory
import com.melriro.mobile.android.tripdetectionumbrella.FileUploader
import com.melriro.mobile.android.tripdetectionumbrella.TripFileWriter
import com.norsatia.android.log.Log
import com.norsatia.android.log.SdkNotInitializedProperlyException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The trip manager: runs trip detection, writes each detected trip to the trips folder and
 * uploads it, keeps the heartbeat and the recording phone in step, and reports each change of
 * state to the [TripStatusListener]s.
 */
object DsTripManager : DsTripManagerControl {
    private const val LOG_TAG = "DsTripManager"

    /**
     * Receives every [DsTripStatus], on the thread that caused it.
     */
    interface TripStatusListener {
        fun onTripStatusUpdate(status: DsTripStatus)
    }

    /**
     * Gives the identity of the signed-in user, or null while there is none.
     */
    interface DsIdentityCallback {
        fun getIdentity(): Identity?
    }

    /**
     * The configuration of the trip manager, for [initializeTripManager].
     */
    class Builder {
        internal var userName: String = ""
            private set
        internal var userId: String = ""
            private set
        /**
         * GPS and SPEED are always recorded. addTelemetryEvent can only add to them, and the set
         * absorbs a duplicate.
         */
        internal val telemetryEvents: MutableSet<TelemetryEvent> = mutableSetOf(TelemetryEvent.GPS, TelemetryEvent.SPEED)
        internal val externalRecordProviders: MutableList<Factory<ExternalRecordProvider>> = mutableListOf()
        internal var geofenceRadius: Float = 50f
            private set
        internal var tripNotificationFactory: TripNotificationFactory? = null
            private set

        fun setUserName(userName: String): Builder = apply { this.userName = userName }

        fun setUserId(userId: String): Builder = apply { this.userId = userId }

        fun addTelemetryEvent(event: TelemetryEvent): Builder = apply { telemetryEvents.add(event) }

        fun addExternalRecordProvider(factory: Factory<ExternalRecordProvider>): Builder = apply { externalRecordProviders.add(factory) }

        fun setGeofenceRadius(radius: Float): Builder = apply { geofenceRadius = radius }

        fun setTripNotificationFactory(factory: TripNotificationFactory?): Builder = apply { tripNotificationFactory = factory }
    }

    @VisibleForTesting
    internal var gta: TripManager? = null
        private set
    private var identityCallback: DsIdentityCallback? = null
    /**
     * Built once with a lambda, so identityCallback is read at each upload, and a callback set
     * later by initializeFileUploader is still used.
     */
    private val uploader = FileUploader({ identityCallback?.getIdentity() })
    /**
     * Copy-on-write, so a listener may add or remove listeners inside onTripStatusUpdate without
     * disturbing the loop in publishStatus.
     */
    private val listeners = CopyOnWriteArrayList<TripStatusListener>()

    /**
     * Volatile, so a state written inside gta's callbacks is seen by currentTripState on any
     * thread.
     */
    @Volatile
    private var state = DsTripStatus.TripState.DISABLED

    override fun initializeTripManager(application: Application, builder: Builder) {
        val deviceIdentifier: DeviceIdentifier = Container.tdu.inject()
        val configuration = Configuration(
            deviceIdentifier.current,
            builder.userName,
            builder.userId,
            builder.telemetryEvents,
            builder.externalRecordProviders
        )
        // Replaces any earlier TripManager. Its callback passes gta's own Status to listeners
        // together with the current state.
        gta = TripManager(application, configuration, builder.geofenceRadius, builder.tripNotificationFactory).also {
            it.tripStatusCallback = Callback { status -> publishStatus(status) }
        }
    }

    override fun enableTripManager(context: Context) {
        // Throws when initializeTripManager has not run, before anything has changed.
        val gta = gta ?: throw SdkNotInitializedProperlyException()
        gta.enable(
            context,
            Callback {
                state = DsTripStatus.TripState.STARTED
                publishStatus()
            },
            Callback {
                state = DsTripStatus.TripState.STOPPED
                publishStatus()
            },
            Callback { bytes ->
                TripFileWriter.writeTripData(bytes, Container.tdu.inject(), Container.tdu.inject())
                // Runs after the bytes are written, so the new trip file is among those sent. If
                // the uploader is disabled, or off Wi-Fi with the Wi-Fi-only setting on, the file
                // waits for a later upload.
                uploader.upload()
            }
        )
        state = DsTripStatus.TripState.ENABLED
        publishStatus()

        // Without initializeFileUploader the uploader is not started here. The heartbeat and the
        // device activation below are also skipped, because no identity can be read.
        if (identityCallback != null) {
            uploader.initialize(context, isUploadWiFiOnly)
            // Trips left from earlier runs.
            uploader.upload()
        }
        // A null identity ends enabling here. Trip detection stays on, but no heartbeat runs and
        // the device is not activated.
        val identity = identityCallback?.getIdentity() ?: return
        try {
            // MIN_PERIODIC_INTERVAL_MILLIS is the shortest period WorkManager accepts for periodic
            // work.
            DsHeartbeat.startHeartbeat(context, identity, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS)
        } catch (e: IllegalStateException) {
            Log.e(LOG_TAG, "Heartbeat not started", e)
        }
        try {
            DsRecordingPhone.activateDevice(identity, DeviceService.ActivationMode.ACTIVATE, ResultCallback<Device?> { result ->
                result.throwable?.let { Log.e(LOG_TAG, "Device not activated", it) }
                    ?: Log.i(LOG_TAG, "Device activated: ${result.value?.dataCollectionIsActive}")
            })
        } catch (e: InjectionException) {
            Log.e(LOG_TAG, "Device not activated", e)
        }
    }

    override fun disableTripManager(context: Context, deleteTripFiles: Boolean) {
        // With no gta yet, detection is skipped, but the uploader, heartbeat and device are still
        // turned off.
        gta?.disable(context)
        if (deleteTripFiles) {
            // Deletes every regular file in the trips folder, not only trip files, before uploads
            // stop.
            uploader.delete()
        }
        // Stays off until enableTripManager or initializeFileUploader calls initialize again.
        uploader.disable()
        try {
            DsHeartbeat.stopHeartbeat(context)
        } catch (e: IllegalStateException) {
            Log.e(LOG_TAG, "Heartbeat not stopped", e)
        }
        try {
            DsRecordingPhone.disableDevice(identityCallback?.getIdentity())
        } catch (e: InjectionException) {
            Log.e(LOG_TAG, "Device not deactivated", e)
        }
        state = DsTripStatus.TripState.DISABLED
        publishStatus()
    }

    override fun removeTripStatusListener(tripStatusListener: TripStatusListener) {
        listeners.remove(tripStatusListener)
    }

    override fun addTripStatusListener(tripStatusListener: TripStatusListener) {
        listeners.add(tripStatusListener)
    }

    /**
     * Stored in the uploader and read on each upload, so a change applies from the next upload on.
     */
    override var isUploadWiFiOnly: Boolean
        get() = uploader.isUploadWiFiOnly
        set(value) {
            uploader.isUploadWiFiOnly = value
        }

    override fun initializeFileUploader(application: Application, callback: DsIdentityCallback) {
        identityCallback = callback
        // Also enables the uploader, even while trip detection is disabled.
        uploader.initialize(application, isUploadWiFiOnly)
    }

    override fun refreshDeviceIdentifier() {
        RefreshDeviceIdHelper().refreshDeviceId()
    }

    override fun startTrip(context: Context, timestamp: Long, mode: String?) {
        (gta ?: throw SdkNotInitializedProperlyException()).startTrip(context, timestamp, mode)
    }

    override fun stopTrip(context: Context, timestamp: Long, mode: String?) {
        (gta ?: throw SdkNotInitializedProperlyException()).stopTrip(context, timestamp, mode)
    }

    override val tripManagerStatus: DsTripStatus
        get() = DsTripStatus(gta ?: throw SdkNotInitializedProperlyException(), uploader, state)

    override val currentTripState: DsTripStatus.TripState
        get() = state

    private fun publishStatus(status: Status = Status.Success()) {
        // Without gta nothing is published, so state changes made before initialization reach no
        // listener.
        val gta = gta ?: return
        val tripStatus = DsTripStatus(gta, uploader, state, status = status)
        // Listeners are called in turn on the calling thread; one that throws stops the rest.
        listeners.forEach { it.onTripStatusUpdate(tripStatus) }
    }
}
