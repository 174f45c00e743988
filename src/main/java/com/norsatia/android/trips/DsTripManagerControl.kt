package com.norsatia.android.trips

import android.app.Application
import android.content.Context

/**
 * DsTripManagerControl is the externally visible control interface of the trip manager,
 * used by external source code.
 */
interface DsTripManagerControl {

    /**
     * Enables the trip manager.
     *
     * @param context used by the trip manager
     */
    fun enableTripManager(context: Context)

    /**
     * Disables the trip manager.
     *
     * @param deleteTripFiles if true, the trip files are deleted.
     * @param context used by the trip manager
     */
    fun disableTripManager(context: Context, deleteTripFiles: Boolean = false)

    /**
     * Pass the same instance that was given to addTripStatusListener.
     */
    fun removeTripStatusListener(tripStatusListener: DsTripManager.TripStatusListener)

    fun addTripStatusListener(tripStatusListener: DsTripManager.TripStatusListener)

    /**
     * Takes a DsTripManager.Builder holding the configuration used to initialize the trip manager.
     */
    fun initializeTripManager(application : Application, builder: DsTripManager.Builder)

    /**
     * Whether scan files are uploaded over Wi-Fi only, or over Cellular too.
     *
     * **true** means upload over WiFi only
     * **false** means upload over Cellular + WiFi
     */
    var isUploadWiFiOnly: Boolean

    /**
     * Initializes the file uploader; [callback] provides the identity.
     */
    fun initializeFileUploader(application: Application, callback: DsTripManager.DsIdentityCallback)

    fun refreshDeviceIdentifier()

    /**
     * The caller supplies the timestamp rather than having it read from a clock. Mode may be null.
     */
    fun startTrip(context: Context, timestamp: Long, mode: String?)

    /**
     * Same contract as startTrip: the caller supplies the timestamp, and mode may be null.
     */
    fun stopTrip(context: Context, timestamp: Long, mode: String?)

    val tripManagerStatus: DsTripStatus

    /**
     * One of the DsTripStatus.TripState values: ENABLED, STARTED, STOPPED or DISABLED.
     */
    val currentTripState: DsTripStatus.TripState
}
