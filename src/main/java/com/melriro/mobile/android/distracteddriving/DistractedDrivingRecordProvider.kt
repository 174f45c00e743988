/*
 * Adapts a fixed set of distracted-driving detectors to the ExternalRecordProvider interface used
 * by trip detection. enable starts every detector with one shared listener, and disable stops them
 * all. The listener turns each detector value into an ExternalRecord and hands it to the single
 * registered callback, dropping values that arrive while disabled. add replaces the callback only
 * after disabling, so enable must be called again afterwards.
 */
package com.melriro.mobile.android.distracteddriving

import android.content.Context
import com.norsatia.android.log.Log
import com.norsatia.android.provider.DsProviderPermission
import com.norsatia.android.sensors.mobile.PhoneHardwareSensorProvider
import com.norsatia.android.timekeeper.TimeKeeper
import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.InjectionException
import com.melriro.mobile.android.common.common
import com.melriro.mobile.android.tripdetection.ExternalRecord
import com.melriro.mobile.android.tripdetection.ExternalRecordCallback
import com.melriro.mobile.android.tripdetection.ExternalRecordProvider

class DistractedDrivingRecordProvider(private val context: Context) : ExternalRecordProvider {

    @Deprecated("Assumes context was previously added to dependency injection Common", ReplaceWith("DistractedDrivingRecordProvider(context)"))
    @Throws(InjectionException::class)
    constructor() : this(findContext())

    private enum class State { ENABLED, DISABLED }

    private var callback: ExternalRecordCallback? = null
    private var state: State = State.DISABLED

    /**
     * Built on first use, which may be the first disable, enable or permission query. One
     * CallStateDetector is shared, so the call-angle and audio-route detectors follow the same
     * call state.
     */
    private val detectors: List<DdrDetector> by lazy {
        val callStateDetector = CallStateDetector()
        ArrayList<DdrDetector>().apply {
            add(callStateDetector)
            add(PhoneCallAngleDetector(callStateDetector))
            add(AudioRouteChangeDetector(callStateDetector))
            add(ScreenStateDetector())
            add(ScreenLockStateDetector())
            add(DeviceOrientationDetector())
            add(InstabilityDetector())
        }
    }

    /**
     * toSet drops permissions that several detectors request and keeps first-seen order.
     */
    fun getRequiredPermissions(): List<DsProviderPermission> = detectors
        .flatMap(DdrDetector::getRequiredPermissions)
        .toSet()
        .toList()

    companion object {
        private val LOG_TAG = DistractedDrivingRecordProvider::class.java.simpleName

        // Walks the Common container chain looking for an injected Context
        private fun findContext(): Context {
            val common = Container.common
            val key = Context::class.java.canonicalName ?: Context::class.java.toString()
            var container: Container? = common
            while (container != null) {
                // Each factory is invoked with the root common container, not the one it was found
                // in. The first result that is a Context wins, and a chain with none ends in
                // InjectionException.UNDEFINED.
                @Suppress("UNCHECKED_CAST")
                val function = container.injections[key] as ((Container, List<Any?>) -> Any?)?
                val found = function?.invoke(common, emptyList()) as? Context
                if (found != null) {
                    return found
                }
                container = container.parent
            }
            throw InjectionException.UNDEFINED
        }
    }

    private val detectorListener: DdrDetector.DetectorListener =
        object : DdrDetector.DetectorListener {
            override fun onNewValue(value: DdrDetector.DetectorValue) {
                Log.i(LOG_TAG, "Distracted event ${value.recordType}: ${value.value} (${value.event})")

                if (state == State.DISABLED) {
                    Log.e(LOG_TAG, "Distracted event received while disabled, ignored")
                    return
                }

                // The timestamp is taken at delivery, not when the detector sampled, and the value
                // is sent in its string form. With no callback the record is discarded.
                callback?.provide(
                    ExternalRecord(
                        recordType = value.recordType,
                        timestamp = TimeKeeper.timeTracker.currentTimeMillis(),
                        payload = "${value.value}"
                    )
                )
            }
        }

    override fun add(callback: ExternalRecordCallback) {
        // Stops every detector first, so values from the old registration cannot reach the new
        // callback; the provider stays disabled until enable is called.
        disable()
        this.callback = callback
    }

    /** Removes external observer callback */
    override fun removeCallback() {
        // Detectors keep running; their values pass the state check, but the null callback
        // discards them.
        callback = null
    }

    override fun enable() {
        // Set before any detector starts, so a value reported during startUpdates, such as the
        // current lock state, passes the state check.
        state = State.ENABLED
        // Sensor hardware access is set up before any detector starts; the default providers and
        // their record rates are left as the trip configured them.
        PhoneHardwareSensorProvider.initializeSensorProvider(context)
        detectors.forEach {
            it.setListener(detectorListener)
            it.startUpdates(context)
        }
    }

    override fun disable() {
        state = State.DISABLED
        detectors.forEach { detector ->
            detector.stopUpdates(context)
        }
    }

    override fun onTripStarted(timestamp: Long) {

    }
}
