package com.norsatia.android.provider.activity.mobile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.norsatia.android.log.Log
import com.norsatia.android.provider.DsProviderPermission
import com.norsatia.android.provider.activity.DsActivity
import com.norsatia.android.provider.activity.DsActivityProvider
import com.norsatia.android.provider.activity.DsActivityRequest
import com.norsatia.android.provider.activity.DsActivityType
import com.norsatia.android.provider.mobile.AbstractProvider
import com.norsatia.android.provider.mobile.AbstractProviderRequest
import com.norsatia.android.timekeeper.TimeKeeper
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * Implementation of [DsActivityProvider] on mobile devices that support Google Play
 * Services.
 */
class GmsActivityProvider : AbstractProvider<DsActivity>(), DsActivityProvider {
    /** See [DsActivityProvider.createRequest]. */
    override fun createRequest(): DsActivityRequest = GmsActivityRequest()

    /** See [GenericProvider.parseResult]. */
    override fun parseResult(intent: Intent): DsActivity = parseActivityResult(intent, intent.action)

    /**
     * Implementation of [DsActivityRequest] that uses Google Play Services to provide
     * Activity data on mobile devices.
     *
     * To use it, call [GenericProvider.createRequest]. You can use [GenericProviderRequest]
     * methods to customize the request.
     */
    open class GmsActivityRequest : AbstractProviderRequest<DsActivity, DsActivityRequest>(), DsActivityRequest {
        /** List Activity transitions to monitor for. */
        private val transitions = ArrayList<ActivityTransition>()

        /** See [DsActivityRequest.getRequiredPermissions]. */
        override fun getRequiredPermissions(): List<DsProviderPermission> =
            listOf(DsProviderPermission.ACTIVITY, DsProviderPermission.GOOGLE_PLAY)

        /** See [GenericProvider.parseResult]. */
        override fun parseResult(intent: Intent): DsActivity = parseActivityResult(intent, getAction())

        /** Default Activity polling interval. If null, polling is disabled. */
        private var updateInterval: Long? = null

        /** See [DsActivityRequest.setUpdateInterval]. */
        override fun setUpdateInterval(interval: Long): DsActivityRequest {
            // The interval is stored as given, without validation.
            updateInterval = interval
            return this
        }

        /** See [DsActivityRequest.addTransition]. */
        override fun addTransition(activityType: DsActivityType, isEnter: Boolean): DsActivityRequest {
            // Each call appends, and duplicates are not filtered out.
            transitions.add(
                ActivityTransition.Builder()
                    .setActivityType(gmsTypeFromDsType(activityType))
                    .setActivityTransition(if (isEnter) ActivityTransition.ACTIVITY_TRANSITION_ENTER else ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                    .build()
            )
            return this
        }

        /** See [DsActivityRequest.addTransitions]. */
        override fun addTransitions(
            activityType: DsActivityType,
            isEnter: Boolean,
            isExit: Boolean
        ): DsActivityRequest {
            // If both flags are false, nothing is added.
            if (isEnter)
                addTransition(activityType, true)
            if (isExit)
                addTransition(activityType, false)
            return this
        }

        /** See [AbstractProviderRequest.getPendingIntent]. */
        override fun getPendingIntent(context: Context): PendingIntent {
            // An explicit component lets a manifest-declared receiver get the broadcast. Without
            // one, the Intent carries the action and only reaches this app's package.
            val intent = if (getManifestReceiverClass() != null)
                Intent(getAction(), null, context, getManifestReceiverClass())
            else Intent(getAction()).setPackage(context.packageName)
            // Request code 0 and an equal Intent make each call yield a matching PendingIntent.
            // That lets stopUpdates remove the registration made by startUpdates. From Android 12
            // a mutability flag is required, and it is mutable so Play Services can add the result
            // extras.
            return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 0 else PendingIntent.FLAG_MUTABLE
            )
        }

        /** See [AbstractProviderRequest.startUpdates]. */
        override fun startUpdates(context: Context, logMessage: String?) {
            // A null interval means periodic updates are never requested. Both request kinds share
            // one PendingIntent, so parseActivityResult tells them apart by extras, not by action.
            // When both are registered, the success or failure listeners can fire twice.
            updateInterval?.let { interval ->
                ActivityRecognition
                    .getClient(context)
                    .requestActivityUpdates(interval, getPendingIntent(context))
                    .addOnSuccessListener {
                        Log.d(LOG_TAG, "Enabled activity update monitor")
                        getSuccessListener()?.onSuccess()
                    }
                    .addOnFailureListener { e ->
                        Log.e(LOG_TAG, "Enable activity update monitor", e)
                        getFailureListener()?.onFailure(e)
                    }
            }
            // With no transitions added, no transition request is made.
            if (transitions.isNotEmpty())
                ActivityRecognition
                    .getClient(context)
                    .requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), getPendingIntent(context))
                    .addOnSuccessListener {
                        Log.d(LOG_TAG, "Enabled activity transition monitor")
                        getSuccessListener()?.onSuccess()
                    }
                    .addOnFailureListener { e ->
                        Log.e(LOG_TAG, "Enable activity transition monitor", e)
                        getFailureListener()?.onFailure(e)
                    }
        }

        /** See [AbstractProviderRequest.stopUpdates]. */
        override fun stopUpdates(context: Context, logMessage: String?) {
            // Removal repeats the start conditions, so it depends on updateInterval and
            // transitions still holding what they held at start. Stop results are only logged; the
            // listeners are not called.
            if (updateInterval != null)
                ActivityRecognition
                    .getClient(context)
                    .removeActivityUpdates(getPendingIntent(context))
                    .addOnSuccessListener { Log.i(LOG_TAG, "Disabled  activity update monitor") }
                    .addOnFailureListener { e -> Log.e(LOG_TAG, "Disable activity update monitor", e) }
            // Removal is skipped when no transitions were added.
            if (transitions.isNotEmpty())
                ActivityRecognition
                    .getClient(context)
                    .removeActivityTransitionUpdates(getPendingIntent(context))
                    .addOnSuccessListener { Log.i(LOG_TAG, "Disabled  activity transition monitor") }
                    .addOnFailureListener { e -> Log.e(LOG_TAG, "Disable activity transition monitor", e) }
        }

        companion object {
            /**
             * Action ID for [Broadcast Intents][Broadcast] delivered when there's an
             * update on this request.
             */
            const val ACTION_ACTIVITY = "com.norsatia.android.sensors.ACTION_ACTIVITY"

            /** Class name for logging. */
            private val LOG_TAG = GmsActivityProvider::class.java.simpleName
        }
    }

    /**
     * Extension of [DsActivity] that also stores raw Google Play Services data.
     *
     * @property activityTransitionResult Optional data parsed from
     * [ActivityTransitionResult].
     * @property activityRecognitionResult Optional data parsed from
     * [ActivityRecognitionResult].
     */
    class GmsActivity(
        intent: Intent,
        action: String? = null
    ) : DsActivity(intent, action) {
        /**
         * Each field stays null unless that kind of result was parsed.
         */
        var activityTransitionResult: ActivityTransitionResult? = null
        var activityRecognitionResult: ActivityRecognitionResult? = null
    }

    companion object {
        /**
         * Converts a [DetectedActivity] type ID to a [DsActivityType].
         *
         * @param gmsType [DetectedActivity] type ID.
         * @return [DsActivityType] value.
         */
        private fun dsTypeFromGmsType(gmsType: Int): DsActivityType =
            when (gmsType) {
                // Any unmapped ID falls back to UNKNOWN, so UNKNOWN round-trips through both
                // converters.
                DetectedActivity.ON_BICYCLE -> DsActivityType.ON_BICYCLE
                DetectedActivity.ON_FOOT -> DsActivityType.ON_FOOT
                DetectedActivity.RUNNING -> DsActivityType.RUNNING
                DetectedActivity.WALKING -> DsActivityType.WALKING
                DetectedActivity.IN_VEHICLE -> DsActivityType.IN_VEHICLE
                DetectedActivity.STILL -> DsActivityType.STILL
                DetectedActivity.TILTING -> DsActivityType.TILTING
                else -> DsActivityType.UNKNOWN
            }

        /**
         * Converts a [DsActivityType] value to a [DetectedActivity] type ID.
         *
         * @param activityType [DsActivityType] value.
         * @return [DetectedActivity] type ID.
         */
        private fun gmsTypeFromDsType(activityType: DsActivityType): Int =
            when (activityType) {
                // The when is exhaustive over the enum, so a new DsActivityType will not compile
                // until it is mapped here.
                DsActivityType.ON_BICYCLE -> DetectedActivity.ON_BICYCLE
                DsActivityType.ON_FOOT -> DetectedActivity.ON_FOOT
                DsActivityType.RUNNING -> DetectedActivity.RUNNING
                DsActivityType.WALKING -> DetectedActivity.WALKING
                DsActivityType.IN_VEHICLE -> DetectedActivity.IN_VEHICLE
                DsActivityType.STILL -> DetectedActivity.STILL
                DsActivityType.TILTING -> DetectedActivity.TILTING
                DsActivityType.UNKNOWN -> DetectedActivity.UNKNOWN
            }

        /**
         * Copies activity data from an [ActivityRecognitionClient] or [ActivityClient]
         * [Intent] to a [DsActivity] instance.
         *
         * @param intent [ActivityRecognitionClient] or [ActivityClient] [Intent] to parse
         * data from.
         * @param action Optional [Intent] action filter.
         */
        fun parseActivityResult(intent: Intent, action: String?): DsActivity {
            // Avoid processing events with mismatched Intent actions
            if (action != null && intent.action != action)
                // A mismatched action yields a plain DsActivity carrying only an error message,
                // not a GmsActivity. A null filter accepts any action.
                return DsActivity(intent, "Unrecognized action ${intent.action}")
            val result = GmsActivity(intent)
            try {
                // A transition result is checked first; if an Intent holds both kinds, the
                // recognition data is ignored.
                if (ActivityTransitionResult.hasResult(intent)) {
                    val activityTransitionResult = ActivityTransitionResult.extractResult(intent)
                    if (activityTransitionResult != null) {
                        // Bring inconsistent time value to something comparable with "now".
                        // elapsedRealTimeNanos is absolute time in nanos since the device was
                        // booted. The wall clock minus the millis since boot gives the wall-clock
                        // time of the boot, the reference offset for each Activity.
                        val elapsedRealTimeOffset =
                            TimeKeeper.timeTracker.currentTimeMillis() - TimeKeeper.timeTracker.elapsedRealtime()
                        for (activityTransitionEvent in activityTransitionResult.transitionEvents) {
                            // Events are converted to wall-clock milliseconds by adding the
                            // offset, the clock time at boot. The event's nanos are divided by
                            // 1,000,000; the time tracker's elapsed time is already in millis.
                            // Example: now = 10,000,000 ms and elapsed = 4,000,000 ms give an
                            // offset of 6,000,000 ms. An event at 3,500,000,000,000 ns then maps
                            // to 3,500,000 + 6,000,000 = 9,500,000 ms, 500 ms before now.
                            val activityEvent = DsActivity.ActivityEvent(
                                dsTypeFromGmsType(activityTransitionEvent.activityType),
                                activityTransitionEvent.elapsedRealTimeNanos / 1000000L + elapsedRealTimeOffset,
                                null,
                                activityTransitionEvent.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER
                            )

                            // Store the most recent event on top
                            result.activities.add(0, activityEvent)
                        }
                        // Each event was inserted at index 0, so this is the last event in
                        // transitionEvents order. If transitionEvents is empty, this index throws,
                        // and the catch below returns the generic invalid-result DsActivity.
                        result.activity = result.activities[0]
                        result.activityTransitionResult = activityTransitionResult
                    }
                } else if (ActivityRecognitionResult.hasResult(intent)) {
                    val activityRecognitionResult = ActivityRecognitionResult.extractResult(intent)
                    if (activityRecognitionResult != null) {
                        // The main activity is the most probable one. It also appears again in the
                        // list below, and every entry shares result.time, used as given with no
                        // offset.
                        result.activity = DsActivity.ActivityEvent(
                            dsTypeFromGmsType(activityRecognitionResult.mostProbableActivity.type),
                            activityRecognitionResult.time,
                            activityRecognitionResult.mostProbableActivity.confidence
                        )
                        for (activity in activityRecognitionResult.probableActivities) {
                            val activityEvent = DsActivity.ActivityEvent(
                                dsTypeFromGmsType(activity.type),
                                activityRecognitionResult.time,
                                activity.confidence
                            )
                            result.activities.add(activityEvent)
                        }
                        result.activityRecognitionResult = activityRecognitionResult
                    }
                } else
                    result.errorMessage = "Invalid activity Intent"
            } catch (e: Exception) {
                // Any parse exception, including the empty-transition case, ends here with an
                // error-only DsActivity.
                Log.e(LOG_TAG, "Cannot parse Activity result Intent", e)
                return DsActivity(intent, "Invalid activity result Intent")
            }
            return result
        }

        /** Class name for logging. */
        private val LOG_TAG = GmsActivityProvider::class.java.simpleName
    }
}
