/*
 * At process start, creates the SDK folder layout under the app's private files directory and
 * initializes the SDK with a token signer factory. It then gives the trip manager an external
 * record provider, a status listener and a file uploader, and enables it last. One signer object
 * serves both the signer factory and the uploader's identity callback.
 */
package com.melriro.mobile.android.app

import android.app.Application
import com.melriro.mobile.android.common.Directories
import com.melriro.mobile.android.common.Factory
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.initialize
import com.melriro.mobile.android.distracteddriving.DistractedDrivingRecordProvider
import com.norsatia.android.trips.DsTripManager
import com.norsatia.android.trips.DsTripStatus
import standin.StandInTokenSigner
import java.io.File

/**
 * The app's start: sets up the SDK's folders, logging and services, then runs trip management.
 * WorkManager initializes on demand from this Application's configuration.
 */
class HostApplication : Application(), androidx.work.Configuration.Provider {

    override val workManagerConfiguration: androidx.work.Configuration
        get() = androidx.work.Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val root = File(filesDir, "sdk")
        // Created once; the factory below returns this same object on every make call.
        val signer = StandInTokenSigner()
        // Logs and trips are subfolders of root, which is filesDir/sdk.
        initialize(this, Directories(root, File(root, "logs"), File(root, "trips")), tokenSignerFactory = Factory { signer })

        DsTripManager.initializeTripManager(this, DsTripManager.Builder()
            .addExternalRecordProvider(Factory { DistractedDrivingRecordProvider(this) }))
        DsTripManager.addTripStatusListener(object : DsTripManager.TripStatusListener {
            override fun onTripStatusUpdate(status: DsTripStatus) {
                println("Trip status: ${status.tripState} ${status.status}")
            }
        })
        // The signed-in user's identity, which the sign-in service gives.
        DsTripManager.initializeFileUploader(this, object : DsTripManager.DsIdentityCallback {
            // Returns whatever identity the signer holds at call time, possibly null.
            override fun getIdentity(): Identity? = signer.identity()
        })
        DsTripManager.enableTripManager(this)
    }
}
