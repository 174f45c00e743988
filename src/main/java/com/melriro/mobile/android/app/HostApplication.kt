package com.melriro.mobile.android.app

import android.app.Application
import com.melriro.mobile.android.common.Directories
import com.melriro.mobile.android.common.Factory
import com.melriro.mobile.android.common.initialize
import standin.StandInTokenSigner
import java.io.File

/**
 * The app's start: sets up the SDK's folders, logging and services.
 */
class HostApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val root = File(filesDir, "sdk")
        val signer = StandInTokenSigner()
        initialize(this, Directories(root, File(root, "logs"), File(root, "trips")), tokenSignerFactory = Factory { signer })
    }
}
