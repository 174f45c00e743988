/*
 * Owns the trip-detection life cycle: enable builds the monitors, validators, validation manager
 * and drive manager, wires them together and starts the drive manager, and disable stops it. The
 * drive manager reports back through lifeCycleCallbacks, which create a TripRecorder on
 * recordingStarted and announce the start on tripStarted. On tripStopped they either discard the
 * recording, or finish it, report the end, and encrypt and hand over trips long enough to deliver.
 * startTrip and stopTrip drive the same path by hand, leaving a start time, stop time and mode in
 * fields that the callbacks consume and reset.
 */
package com.melriro.mobile.android.tripdetection

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.melriro.mobile.android.common.Callback
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Directories
import com.melriro.mobile.android.tripdetection.validators.DeviceTripValidator
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.sensors.SensorProviderManager
import com.norsatia.android.timekeeper.TimeKeeper
import java.io.File
import java.util.Date

/**
 * Builds the trip detection engine from a [Configuration] and runs it: the monitors wake it up,
 * the validators confirm a drive, and each drive is recorded, post-processed, encrypted and
 * delivered through the callbacks given to [enable].
 */
class TripManager @JvmOverloads constructor(
    context: Context,
    private val configuration: Configuration,
    private val initialGeofenceRadius: Float = 50f,
    private val notificationFactory: TripNotificationFactory? = null,
) : GtaManagerWrapper {

    /**
     * Keeps the application context, which outlives any activity; the given context is used only
     * when that is null.
     */
    private val context: Context = context.applicationContext ?: context

    /**
     * Changed only by enable and disable; while it is true, enable returns at once and keeps the
     * first callbacks.
     */
    override var isEnabled: Boolean = false
        private set

    /**
     * Receives failures from monitors, sensor setup, external-monitor initialization and
     * encryption.
     */
    override var tripStatusCallback: Callback<Status>? = null

    /**
     * Null until the first enable; disable keeps it, so stopTrip can still end a recording.
     */
    internal var driveManager: DriveManager? = null
        private set

    private var tripStartCallback: Callback<Date>? = null
    private var tripEndCallback: Callback<Date>? = null
    private var tripDataCallback: Callback<ByteArray>? = null

    /** The list handed to the MotionManager; a monitor added while enabled starts at the next rest. */
    private var monitors: MutableList<Monitor> = mutableListOf()
    /**
     * These survive disable, and each enable appends them to its newly built monitor list.
     */
    private val externalMonitors: MutableList<ExternalMonitor> = mutableListOf()

    /**
     * The recording in progress: set by recordingStarted and cleared by tripStopped.
     */
    private var recorder: TripRecorder? = null

    // Set by startTrip/stopTrip for the recording they start or end.
    private var manualStartTime = 0L
    private var manualStopTime = 0L
    /**
     * Consumed and cleared by recordingStarted; null leaves the recorder's own mode.
     */
    private var manualMode: Trip.TransportMode? = null

    private val gtaCallbacks = object : GTACallbacks {
        override fun onSuccess() {}

        override fun onFailure(result: TripDetectionStatus) {
            tripStatusCallback?.execute(Status.from(result))
        }
    }

    @Synchronized
    override fun enable(
        context: Context,
        tripStartCallback: Callback<Date>,
        tripEndCallback: Callback<Date>,
        tripDataCallback: Callback<ByteArray>,
    ) {
        if (isEnabled) return
        this.tripStartCallback = tripStartCallback
        this.tripEndCallback = tripEndCallback
        this.tripDataCallback = tripDataCallback

        // A new list on each enable, so built-in monitors from an earlier enable are not reused.
        monitors = mutableListOf()
        if (Configuration.Feature.GEOFENCE_MONITOR.isEnabled) monitors.add(GeofenceMonitor(initialGeofenceRadius, gtaCallbacks))
        if (Configuration.Feature.AWARENESS_API_MONITOR.isEnabled) monitors.add(AwarenessMonitor(context))
        if (Configuration.Feature.CONNECTIVITY_MONITOR.isEnabled) monitors.add(ConnectivityMonitor())
        if (Configuration.Feature.ACTIVITY_MONITOR.isEnabled) monitors.add(ActivityMonitor(gtaCallbacks))
        monitors.addAll(externalMonitors)
        val motionManager = MotionManager(context, monitors)

        // The validation manager and the drive manager need each other, and so do the validators
        // and the validation manager: both get a reference that is filled in afterwards.
        val forwarder = ForwardingEventListener()
        val validators = mutableListOf<TripValidator>()
        val tvm = TripValidationManager(context, forwarder, validators)
        if (Configuration.Feature.PHONE_ONLY_VALIDATION.isEnabled) {
            validators.add(
                PhoneOnlyTripValidator(
                    tvm,
                    DistancePassedDetector(),
                    StartActivityDetector(gtaCallbacks),
                    SpeedDetector(SpeedDetector.SPEED_MODE_NOT_DRIVING, PhoneOnlyTripValidator.SPEED_MODE_TTL)
                )
            )
        }
        if (Configuration.Feature.DEVICE_VALIDATION.isEnabled) validators.add(DeviceTripValidator(tvm, context))

        // Sensor providers are set up only when a configured event needs one. On failure the
        // status is reported, yet enable goes on and the drive manager still starts.
        if (configuration.telemetryEvents.any { it in SENSOR_EVENTS } &&
            !SensorProviderManager.initializeDefaultProviders(context)
        ) {
            gtaCallbacks.onFailure(TripDetectionStatus(TripDetectionStatus.SENSORS_INITIALIZATION_FAILURE))
        }

        val dm = DriveManager(context, motionManager, gtaCallbacks, configuration, tvm)
        // Until this assignment the forwarder drops events; it is set before dm.start, where
        // detection begins.
        forwarder.target = dm
        // The cast requires the drive manager's trigger provider to be a
        // TripTriggerRecordProvider; anything else throws ClassCastException.
        motionManager.setTripTriggerRecordProvider(dm.getTripTriggerRecordProvider() as TripTriggerRecordProvider)
        // Registered before dm.start, so the callbacks are in place from the first state change.
        dm.setInternalTripLifeCycleCallbacks(lifeCycleCallbacks)
        driveManager = dm
        isEnabled = true
        log.i("Trip detection enabled: $configuration")
        dm.start()
    }

    /** A drive in progress is still delivered. */
    @Synchronized
    override fun disable(context: Context) {
        // The callbacks and driveManager are kept, so stopTrip and a pending encryption still
        // report through them.
        driveManager?.stop()
        isEnabled = false
        log.i("Trip detection disabled")
    }

    override fun addMonitor(externalMonitor: ExternalMonitor) {
        // Initialized even while disabled; on failure the status goes to the status callback and
        // the monitor is not kept.
        val status = externalMonitor.initialize(context)
        if (!status.isSuccess) {
            tripStatusCallback?.execute(status)
            return
        }
        externalMonitors.add(externalMonitor)
        // While enabled it also joins the running list; otherwise the next enable adds it from
        // externalMonitors.
        if (isEnabled) monitors.add(externalMonitor)
    }

    @Synchronized
    override fun startTrip(context: Context, timestamp: Long, mode: String?) {
        val dm = driveManager
        // Ignored when disabled, never enabled, or already in the drive state.
        if (!isEnabled || dm == null || dm.state == DriveManager.State.drive) return
        manualStartTime = timestamp
        manualMode = transportModeOf(mode)
        // Any other active state is stopped first, so activation starts from inactive.
        if (dm.state != DriveManager.State.inactive) dm.stop()
        dm.receivedEvent(DriveManagerEvent.activation, 0)
    }

    @Synchronized
    override fun stopTrip(context: Context, timestamp: Long, mode: String?) {
        // Works after disable too, as long as enable has built a drive manager once.
        val dm = driveManager ?: return
        // A mode given here relabels the current recording; null keeps its mode.
        if (mode != null) recorder?.setTransportMode(transportModeOf(mode))
        manualStopTime = timestamp
        dm.receivedEvent(DriveManagerEvent.deactivation, 0)
        // Nonzero only during the receivedEvent call; it is reset so that a later automatic end
        // uses the current time.
        manualStopTime = 0
        // Detection restarts after a manual stop only while enabled.
        if (isEnabled) dm.start()
    }

    private val lifeCycleCallbacks = object : InternalTripLifeCycleCallbacks {
        override fun recordingStarted() {
            val dm = driveManager ?: return
            val now = TimeKeeper.timeTracker.currentTimeMillis()
            val tripRecorder = TripRecorder(context, configuration)
            val providers = mutableListOf(
                dm.getStateChangedRecordProvider(),
                dm.getTripTriggerRecordProvider(),
                ActivityUpdateRecordProvider()
            )
            if (configuration.isFeatureEnabled(TelemetryEvent.SPEED)) providers.add(SpeedProvider())
            // MetadataProvider gets a copy of the providers added so far, so it sees neither
            // itself nor the location and sensor providers added later.
            providers.add(MetadataProvider(providers.toList()))
            providers.forEach { tripRecorder.addProvider(it) }

            if (configuration.isFeatureEnabled(TelemetryEvent.GPS)) tripRecorder.addRecordProvider(LocationRecordProvider())
            for (event in configuration.telemetryEvents) {
                // Each sensor's rate comes from the event's sampling rate, so TEN_HZ sets 10,
                // before its default provider joins the recorder.
                val hz = event.samplingRate.hz
                when (event) {
                    TelemetryEvent.ACCELEROMETER -> {
                        SensorProviderManager.setAccelerometerRate(hz)
                        tripRecorder.addRecordProvider(SensorProviderManager.defaultAccelerometerProvider)
                    }
                    TelemetryEvent.GYROSCOPE -> {
                        SensorProviderManager.setGyroscopeRate(hz)
                        tripRecorder.addRecordProvider(SensorProviderManager.defaultGyroscopeProvider)
                    }
                    TelemetryEvent.GRAVITY -> {
                        SensorProviderManager.setGravityRate(hz)
                        tripRecorder.addRecordProvider(SensorProviderManager.defaultGravityProvider)
                    }
                    TelemetryEvent.USER_ACCELERATION -> {
                        SensorProviderManager.setLinearAccelerationRate(hz)
                        tripRecorder.addRecordProvider(SensorProviderManager.defaultLinearAccelerationProvider)
                    }
                    TelemetryEvent.MAGNETOMETER -> {
                        SensorProviderManager.setMagneticFieldRate(hz)
                        tripRecorder.addRecordProvider(SensorProviderManager.defaultMagneticFieldProvider)
                    }
                    else -> {}
                }
            }

            manualMode?.let { tripRecorder.setTransportMode(it) }
            // Cleared after one use, so the next automatic recording keeps the default mode.
            manualMode = null
            tripRecorder.start(now)
            // Overrides the time after start: startTrip at 1000 with recording beginning at 1500
            // gives a trip start of 1000.
            tripRecorder.recordingTrip.tripStartTime = if (manualStartTime != 0L) manualStartTime else now
            manualStartTime = 0
            recorder = tripRecorder
            notificationFactory?.let { notify(it.getTripRecordingStartedNotification()) }
        }

        override fun tripStarted() {
            // With no recording in progress, the start is neither recorded nor reported.
            val tripRecorder = recorder ?: return
            tripRecorder.onTripStarted()
            // The date is the trip's start time, which is the manual one when startTrip set it.
            tripStartCallback?.execute(Date(tripRecorder.recordingTrip.tripStartTime))
            notificationFactory?.let { notify(it.getTripStartedNotification()) }
        }

        override fun tripStopped(isTripEnd: Boolean) {
            // The second report after a trip end finds no recorder and does nothing.
            val tripRecorder = recorder ?: return
            recorder = null
            // Cancels only when a factory was given, since only then was a notification posted.
            notificationFactory?.let { notificationManager()?.cancel(NOTIFICATION_ID) }
            val now = TimeKeeper.timeTracker.currentTimeMillis()
            // A discarded recording reports neither an end nor any data.
            if (!isTripEnd) {
                tripRecorder.stop(now)
                log.i("Recording discarded")
                return
            }

            // A stop time from stopTrip wins over the current time.
            val end = if (manualStopTime != 0L) manualStopTime else now
            tripRecorder.recordingTrip.tripEndTime = end
            val trip = tripRecorder.stop(end)
            LocationProviderManager.locationProvider.lastKnownLocation?.let {
                LocationUtility.saveParkingLocation(context, it)
            }
            // Reported even when the trip turns out too short to deliver below.
            tripEndCallback?.execute(Date(end))

            // For example, with a 500 m minimum, a 420 m trip is logged and dropped, while a 500 m
            // trip is delivered.
            if (trip.distance < configuration.minimumDistanceBeforeAdvertisingTrips) {
                log.i("Trip ${trip.tripId} of ${trip.distance} m is too short, not delivered")
                return
            }
            // Resolved for each trip, so a replaced key applies to the next delivery.
            val encrypter: TripEncrypter = Container.tripDetection.inject()
            // Captured now, so the bytes go to the callback that was set when this trip ended,
            // even if a later enable replaces it.
            val dataCallback = tripDataCallback
            // Bytes in the result go to the data callback; without them, the result's throwable
            // goes out as a failure status.
            encrypter.encrypt(trip) { result ->
                val bytes = result.value
                if (bytes != null) {
                    dataCallback?.execute(bytes)
                } else {
                    tripStatusCallback?.execute(Status.Failure(data = result.throwable))
                }
            }
        }
    }

    private fun notificationManager(): NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    private fun notify(notification: Notification) {
        // One fixed ID: each notification replaces the previous one, and a single cancel removes
        // it.
        notificationManager()?.notify(NOTIFICATION_ID, notification)
    }

    /** Hands the validation manager's events to the drive manager built after it. */
    private class ForwardingEventListener : EventListener {
        /**
         * Null until enable assigns the drive manager; any events that come before that are
         * dropped.
         */
        var target: EventListener? = null

        override fun onEventDetected(event: DriveManagerEvent?) {
            target?.onEventDetected(event)
        }

        override fun onEventDetected(event: DriveManagerEvent?, param: Int) {
            target?.onEventDetected(event, param)
        }

        override fun onDetectorUpdated() {
            target?.onDetectorUpdated()
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 4711

        /**
         * Events that need SensorProviderManager's default providers; checked in enable and
         * matched again in recordingStarted.
         */
        private val SENSOR_EVENTS = setOf(
            TelemetryEvent.ACCELEROMETER,
            TelemetryEvent.GYROSCOPE,
            TelemetryEvent.GRAVITY,
            TelemetryEvent.USER_ACCELERATION,
            TelemetryEvent.MAGNETOMETER
        )

        /**
         * Case-insensitive name match: bus gives BUS, while null or car gives UNKNOWN.
         */
        private fun transportModeOf(mode: String?): Trip.TransportMode =
            Trip.TransportMode.values().firstOrNull { it.name.equals(mode, ignoreCase = true) }
                ?: Trip.TransportMode.UNKNOWN

        /**
         * In debug mode, keeps a plain copy of the trip CSV as `<logs>/<ms>_3.csv`. Never throws:
         * it runs on the encryption thread, which would end without a callback.
         */
        @JvmStatic
        fun copyLocalTripFile(content: String) {
            if (!Configuration.Feature.DEBUG_MODE.isEnabled) return
            try {
                val directories: Directories = Container.tripDetection.inject()
                // writeText replaces any file already at that name.
                File(directories.logs, "${TimeKeeper.timeTracker.currentTimeMillis()}_3.csv").writeText(content)
            } catch (e: Exception) {
                log.e("Could not copy the trip file: $e")
            }
        }
    }
}
