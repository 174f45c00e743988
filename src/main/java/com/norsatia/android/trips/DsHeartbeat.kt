package com.norsatia.android.trips

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.norsatia.android.log.Log
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.gateway.HeartbeatSend
import com.melriro.mobile.android.gateway.HeartbeatSender
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Utility class to send 'heartbeat' responses to the DriveSync gateway.
 * Once started, a 'heartbeat' is sent to the gateway after an initial delay
 * of 30 seconds, and then periodically.
 */
object DsHeartbeat {
    private val LOG_TAG: String = DsHeartbeat::class.java.simpleName

    private val WORKER_TAG: String = DsHeartbeat::class.java.name
    /**
     * Held only in memory. If the process restarts before startHeartbeat runs again, this is null
     * and the worker ends with success without sending anything.
     */
    private var identity: Identity? = null

    /**
     * Begins heartbeating to the IntelliDev gateway, at the provided interval.
     * If there is an existing 'heartbeat' request, this will cancel and replace
     * it.
     *
     * @param context used to obtain the application context for [WorkManager]
     *
     * @param identity the [Identity] of the entity registered with the Gateway
     *
     * @param intervalMillis how often the 'heartbeat' occurs, in milliseconds
     *
     */
    fun startHeartbeat(context: Context, identity: Identity, intervalMillis: Long) {
        // Set before enqueueing, because the worker reads this field rather than taking the
        // identity as input data.
        this.identity = identity

        // The default worker minimum interval is 15 minutes
        val workRequest = PeriodicWorkRequest.Builder(
            HeartbeatWorker::class.java,
            intervalMillis,
            TimeUnit.MILLISECONDS
        )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setInitialDelay(30, TimeUnit.SECONDS)
            .addTag(WORKER_TAG)
            .build()

        // REPLACE is used so that a new request (e.g. with a different interval)
        // replaces the existing one
        WorkManager
            .getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(
                WORKER_TAG,
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest
            )

        // Integer division: 900000 ms logs as "900 seconds", and anything under 1000 ms logs as 0.
        Log.i(LOG_TAG, "Heartbeat started: every ${intervalMillis / 1000} seconds")
    }

    /**
     * Stops any further "heartbeating"
     */
    fun stopHeartbeat(context: Context) {
        // Cancels by the same unique name that startHeartbeat enqueues under. The stored identity
        // is left in place.
        WorkManager
            .getInstance(context.applicationContext)
            .cancelUniqueWork(WORKER_TAG)

        Log.i(LOG_TAG, "Heartbeat stopped")
    }

    internal class HeartbeatWorker(context: Context, workerParams: WorkerParameters) :
        CoroutineWorker(context, workerParams) {

        /**
         * Send the current 'heartbeat', on the requested interval.
         *
         * The heartbeat includes diagnostic information about which system permissions
         * are available and which are missing.
         */
        override suspend fun doWork(): Result =
            identity?.let {
                // Suspends until the sender calls execute. Each path resumes exactly once, since a
                // second resume on the same continuation throws IllegalStateException.
                suspendCoroutine { continuation ->
                    val heartbeatSender = HeartbeatSender()
                    HeartbeatBuilder(applicationContext, heartbeatSender).send(it, object :
                        ResultCallback<ByteArray> {

                        override fun execute(result: com.melriro.mobile.android.common.Result<ByteArray>) {
                            // Any throwable counts as a failed run. Result.failure() rather than
                            // retry() means no backoff re-run is scheduled for this attempt.
                            result.throwable?.let { error ->
                                Log.e(LOG_TAG, "Failed to send heartbeat", error)
                                continuation.resume(Result.failure())
                            } ?: run {
                                Log.i(LOG_TAG, "Heartbeat sent")
                                continuation.resume(Result.success())
                            }
                        }
                    })
                }
            } ?: Result.success()
    }

    /**
     * Sends a "Heartbeat"
     */
    class HeartbeatBuilder(
        val context: Context,
        val heartbeatSender: HeartbeatSend = HeartbeatSender())
    {
        fun send(identity: Identity, callback: ResultCallback<ByteArray>) {
            // getUserId always returns null, so null is passed as the user id. Diagnostics are
            // also null if building the JSON threw.
            heartbeatSender.sendHeartbeat(identity, getUserId(), getDiagnostics(), callback)
        }

        /**
         * Populates a JSON-formatted string with diagnostic information which can help
         * us fix issues with devices in the field remotely.
         *
         * The value returned is a single-line String, with line-breaks replaced with spaces.
         *
         * @return a JSON-formatted String, or <code>null</code> if there was an JSONException
         */
        private fun getDiagnostics(): String? {
            val diagnostics = JSONObject()
            return try {
                val permissionManager: DummyDsPermissionManager = DummyDsPermissionManager

                diagnostics.put("permissionsAvailable", JSONArray(permissionManager.getAvailablePermissions(context)))
                diagnostics.put("permissionsMissing", JSONArray(permissionManager.getMissingPermissions(context)))
                // Example output:
                // {"permissionsAvailable":["android.permission.READ_PHONE_STATE"],"permissionsMissing":["android.permission.FOREGROUND_SERVICE"]}.
                diagnostics.toString().replace("\n", " ")

            } catch (e: JSONException) {
                // Returning null still lets the heartbeat go out, just without diagnostics.
                Log.e(LOG_TAG, "Build JSON", e)
                null
            }
        }

        private fun getUserId(): String? {
            return null
        }
    }

    @Deprecated("Use the real DsPermissionManager")
    private object DummyDsPermissionManager {

        /**
         * List of permissions to be checked and included in the diagnostics.
         * Can be modified to tweak the diagnostics.
         */
        private val TYPICAL_PERMISSIONS = listOf<String?>(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACCESS_BACKGROUND_LOCATION else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACTIVITY_RECOGNITION else "com.google.android.gms.permission.ACTIVITY_RECOGNITION",
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Manifest.permission.FOREGROUND_SERVICE
        )

        /**
         * @param context Accessing the <code>ContextCompat</code> application context is sufficient
         * @return a list of permissions which are <i>not</i> currently available
         */
        fun getMissingPermissions(context: Context): List<String> {
            val missing: MutableList<String> = ArrayList()
            // Each non-null entry lands in exactly one of the two lists, because
            // getAvailablePermissions applies the opposite test.
            for (permission in TYPICAL_PERMISSIONS) {
                if (permission != null) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission)
                    }
                }
            }
            return missing
        }

        /**
         * @param context Accessing the <code>ContextCompat</code> application context is sufficient
         * @return a list of permissions which are <i>currently available</i>
         */
        fun getAvailablePermissions(context: Context): List<String> {
            val present: MutableList<String> = ArrayList()
            for (permission in TYPICAL_PERMISSIONS) {
                if (permission != null) {
                    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                        present.add(permission)
                    }
                }
            }
            return present
        }
    }
}
