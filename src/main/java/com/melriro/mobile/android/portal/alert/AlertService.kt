/*
 * AlertService reads and updates driving alert settings for a target through the portal request
 * layer it inherits from SerializableService. fetchAlerts sends an AlertRequestComposer and uses a
 * per-call AlertSerializer to turn the response's "settings" map into Alert objects. registerAlert
 * posts an AlertComposer and reports back the alert it was given. The one-argument constructor
 * looks up PortalDetailsResolver and RequestManager in the portal Container chain and throws
 * InjectionException.UNDEFINED if either is absent.
 */
package com.melriro.mobile.android.portal.alert

import androidx.annotation.VisibleForTesting
import com.norsatia.android.log.Log
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.Identity
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.Request
import com.melriro.mobile.android.common.RequestManager
import com.melriro.mobile.android.common.Result
import com.melriro.mobile.android.common.ResultCallback
import com.melriro.mobile.android.portal.PortalDetailsResolver
import com.melriro.mobile.android.portal.SerializableService
import com.melriro.mobile.android.portal.portal

class AlertService(identity: Identity, portalDetailsResolver: PortalDetailsResolver, requestManager: RequestManager) : SerializableService(identity, portalDetailsResolver, requestManager) {

    @VisibleForTesting
    class AlertSerializer(val target: Alert.Target) {

        /**
         * Each recognised key under "settings" adds at most one alert, always in this fixed order,
         * and absent keys are skipped. A map with no "settings" entry or none of these keys
         * therefore yields an empty list rather than an error.
         */
        fun parse(map: Map<String, *>): List<Alert> {
            val list = ArrayList<Alert>()

            getSubmap(map, "eventAlertAcceleration")?.let {
                val severity = Alert.Severity.fromInt(toInt(it["value"]))
                val code = it["descriptionMessageCode"] as? String
                val text = it["resolvedDescriptionText"] as? String
                list += Alert.Acceleration(target, severity, code, text)
            }

            getSubmap(map, "eventAlertBraking")?.let {
                val severity = Alert.Severity.fromInt(toInt(it["value"]))
                val code = it["descriptionMessageCode"] as? String
                val text = it["resolvedDescriptionText"] as? String
                list += Alert.Braking(target, severity, code, text)
            }

            getSubmap(map, "scoringAlertCornering")?.let {
                val severity = Alert.Severity.fromInt(toInt(it["value"]))
                val code = it["descriptionMessageCode"] as? String
                val text = it["resolvedDescriptionText"] as? String
                list += Alert.Cornering(target, severity, code, text)
            }

            getSubmap(map, "scoringAlertDistractedDriving")?.let {
                val value = toInt(it["value"])
                val code = it["descriptionMessageCode"] as? String
                val text = it["resolvedDescriptionText"] as? String
                list += Alert.Distracted(target, value, code, text)
            }

            getSubmap(map, "thresholdAlertSpeeding")?.let {
                val value = toInt(it["value"])
                val code = it["descriptionMessageCode"] as? String
                val text = it["resolvedDescriptionText"] as? String
                list += Alert.Speeding(target, value, code, text)
            }

            // This alert is only built when the enable key exists. Its start and end times come
            // from separate sibling keys under "settings", not from the enable submap, and each
            // defaults to 0 when its key is missing.
            getSubmap(map, "enableLateNightDrivingAlert")?.let {
                // A missing or non-Boolean value counts as disabled.
                val isEnabled = it["value"] as? Boolean ?: false
                val startTime = getSubmap(map, "lateNightDrivingAlertStart")?.let {
                    toInt(it["value"])
                } ?: 0
                val endTime = getSubmap(map, "lateNightDrivingAlertEnd")?.let {
                    toInt(it["value"])
                } ?: 0
                val code = it["descriptionMessageCode"] as? String
                val text = it["resolvedDescriptionText"] as? String
                list += Alert.LateNight(
                    target,
                    isEnabled,
                    startTime,
                    endTime,
                    code,
                    text
                )
            }

            getSubmap(map, "enableGeofenceAlert")?.let {
                val isEnabled = it["value"] as? Boolean ?: false
                val code = it["descriptionMessageCode"] as? String
                val text = it["resolvedDescriptionText"] as? String
                list += Alert.Geofence(
                    target,
                    isEnabled,
                    code,
                    text
                )
            }

            return list
        }

        private fun getSubmap(map: Map<String, *>, key: String): Map<String, Any?>? {
            // This returns null when "settings" is missing or not a map, or when the key is
            // absent. The inner cast is unchecked, so an entry that is present but not a map
            // throws instead of returning null.
            return (map["settings"] as? Map<*, *>)?.run {
                get(key) as Map<String, Any?>?
            }
        }

        /**
         * Doubles are truncated toward zero, so 2.9 becomes 2 and -1.5 becomes -1. Any other type,
         * including Long, String or null, becomes 0.
         */
        private fun toInt(any: Any?): Int {
            return when (any) {
                is Int -> any
                is Double -> any.toInt()
                else -> 0
            }
        }
    }

    constructor(identity: Identity): this(
        identity,
        findInjection(PortalDetailsResolver::class.java) ?: throw InjectionException.UNDEFINED,
        findInjection(RequestManager::class.java) ?: throw InjectionException.UNDEFINED
    )

    fun registerAlert(alert: Alert, callback: ResultCallback<Alert>): Request {
        Log.d(LOG_TAG, "Update alert: $alert")

        return post(
            AlertComposer(alert),
            serializer = { Alert(it) },
            callback = object : ResultCallback<Alert> {
                override fun execute(result: Result<Alert>?) {
                    result?.throwable?.let { Log.e(LOG_TAG, "Update alert", it) }

                    // On success the caller gets back the alert it passed in, and whatever the
                    // serializer parsed from the response is dropped. A null result also counts as
                    // success. Only a result that carries a throwable is forwarded as is.
                    callback.execute(if (result?.throwable != null) result else Result.Success(alert))
                }
            }
        )
    }

    fun fetchAlerts(target: Alert.Target, callback: ResultCallback<List<Alert>>): Request {
        Log.d(LOG_TAG, "Fetch alerts for $target")

        // A new serializer is created for each fetch so that every parsed alert carries the target
        // that was requested.
        val alertSerializer = AlertSerializer(target)
        return getResource(
            AlertRequestComposer(target),
            serializer = { alertSerializer.parse(it) },
            callback = object : ResultCallback<List<Alert>> {
                override fun execute(result: Result<List<Alert>>?) {
                    result?.throwable?.let { Log.e(LOG_TAG, "Fetch alerts", it) }
                    result?.value?.let { Log.d(LOG_TAG, "Returning ${it.size} alert(s)") }

                    callback.execute(result)
                }
            }
        )
    }

    companion object {
        // Walks the portal container and its parents for the first injection of the given type.
        private fun <T : Any> findInjection(type: Class<T>): T? {
            // The lookup key is the canonical class name. toString is used for classes that have
            // none, such as local or anonymous classes.
            val key = type.canonicalName ?: type.toString()
            val container = Container.portal
            var provider: Container? = container
            while (provider != null) {
                // Each provider's factory is called with the portal container, not with the
                // provider itself. A null result or one of the wrong type moves the search on to
                // the parent.
                val result = provider.injections[key]?.invoke(container, emptyList())
                if (type.isInstance(result)) {
                    return type.cast(result)
                }
                provider = provider.parent
            }
            return null
        }

        /**
         * This tag is shared by every log call in the service.
         */
        internal val LOG_TAG = AlertService::class.java.simpleName
    }
}
