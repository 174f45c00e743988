/*
 * Files whose full extension is exactly cryptrip are read whole into memory and handed to a fresh
 * UploadRequest each. upload does nothing until initialize has set enabled, and disable clears it
 * again. The identity function is called on every upload, so an identity that appears after
 * construction is picked up. inFlight, guarded by its own lock, lets overlapping upload calls skip
 * a file whose result has not arrived yet.
 */
package com.melriro.mobile.android.tripdetectionumbrella

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Directories
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.gateway.UploadRequest
import com.melriro.mobile.android.gateway.UploadSender
import com.norsatia.android.log.Log
import com.norsatia.android.trips.tdu
import java.io.File

/**
 * Uploads the trip files waiting in [Directories.trips] to the gateway, each once at a time, and
 * deletes each file the gateway took. Nothing is sent while disabled, without an identity, or,
 * when [isUploadWiFiOnly] is set, off Wi-Fi.
 */
class FileUploader(
    private val identity: () -> Identity?,
    private val uploadRequest: (Identity) -> UploadRequest = { UploadSender(it) }
) : Uploader {

    // Null until initialize. While it is null, isOnWiFi returns false, so a Wi-Fi-only upload is
    // deferred.
    private var context: Context? = null

    // Volatile, so a disable made on one thread is seen by the next upload on any other.
    @Volatile
    private var enabled = false

    /** Names of the files being uploaded now. */
    private val inFlight = HashSet<String>()

    override var isUploadWiFiOnly: Boolean = false

    override fun initialize(context: Context, isUploadWiFiOnly: Boolean): FileUploader {
        this.context = context.applicationContext
        this.isUploadWiFiOnly = isUploadWiFiOnly
        enabled = true
        return this
    }

    override fun count(directory: File): Int = tripFiles(directory).size

    override val tripsToUpload: Int
        @Throws(InjectionException::class) get() = count(tripsDirectory())

    override fun upload() {
        if (!enabled) return
        if (isUploadWiFiOnly && !isOnWiFi()) {
            Log.d(LOG_TAG, "Upload deferred: Wi-Fi only, and not on Wi-Fi")
            return
        }
        val identity = identity() ?: return
        for (file in tripFiles(tripsDirectory())) {
            // add returns false when the name is already in flight, so an overlapping upload skips
            // that file. The name is freed again in the result callback or when the request cannot
            // be made.
            val started = synchronized(inFlight) { inFlight.add(file.name) }
            if (!started) continue
            try {
                uploadRequest(identity).upload(file.name, file.readBytes()) { result ->
                    synchronized(inFlight) { inFlight.remove(file.name) }
                    if (result is Result.Success) {
                        file.delete()
                        Log.i(LOG_TAG, "Uploaded ${file.name}")
                    } else {
                        Log.e(LOG_TAG, "Upload of ${file.name} failed, kept for the next upload", result.throwable)
                    }
                }
            } catch (e: InjectionException) {
                // Frees the name when no request could be made, so the next upload retries this
                // file.
                synchronized(inFlight) { inFlight.remove(file.name) }
                Log.e(LOG_TAG, "Upload of ${file.name} not started", e)
            }
        }
    }

    override fun delete() {
        tripsDirectory().files.forEach { it.delete() }
    }

    override fun disable() {
        enabled = false
    }

    // A file named "x.b.cryptrip" has the full extension "b.cryptrip" and is not picked up.
    private fun tripFiles(directory: File) = directory.files.filter { it.fullExtension == TRIP_EXTENSION }

    private fun tripsDirectory(): File = Container.tdu.inject<Directories>().trips

    private fun isOnWiFi(): Boolean {
        val connectivityManager = context?.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private companion object {
        const val LOG_TAG = "FileUploader"
        const val TRIP_EXTENSION = "cryptrip"
    }
}
