/*
 * Models per-target driving alert settings that can be sorted and serialized, with one subclass
 * per alert type. Each Alert holds a type, an optional Target (driver, vehicle or account) and a
 * Severity. Its isEnabled is derived from severity, except in Geofence, which keeps its own flag.
 * Subclasses feed their extra fields (score, speed threshold, late-night window) into the Severity
 * or Boolean base constructor. They extend compareTo and disable to cover those fields, and
 * AlertComposer reads them to build request parameters.
 */
package com.melriro.mobile.android.portal.alert

import java.io.Serializable

open class Alert : Serializable, Comparable<Alert> {
    open class Target(val type: Type, val id: String) : Comparable<Target> {
        /**
         * Orders by Type ordinal, then by id as a string, so a SelfAlert and a UserAlert with the
         * same id compare equal, since both are DRIVER targets.
         */
        override fun compareTo(other: Target): Int {
            return compareValuesBy(this, other, { it.type }, { it.id })
        }

        override fun toString(): String = when (type) {
            Type.DRIVER -> "driver $id"
            Type.VEHICLE -> "vehicle $id"
            Type.ACCOUNT -> "account $id"
        }

        enum class Type {
            DRIVER, VEHICLE, ACCOUNT
        }
    }

    class SelfAlert(userId: String) : Target(Type.DRIVER, userId)
    class UserAlert(userId: String) : Target(Type.DRIVER, userId)
    class VehicleAlert(vehicleId: String) : Target(Type.VEHICLE, vehicleId)
    class AccountAlert(accountId: String) : Target(Type.ACCOUNT, accountId)

    enum class AlertType {
        ACCELERATION, BRAKING, CORNERING, DISTRACTED, SPEEDING, LATE_NIGHT, GEOFENCE
    }

    enum class Severity(val level: Int) {
        OFF(0), LOW(1), MEDIUM(2), HIGH(3);

        companion object {
            /**
             * Matches on level, not ordinal, and any unmatched value falls back to OFF, e.g.
             * fromInt(7) gives OFF.
             */
            fun fromInt(value: Int) = Severity.values().firstOrNull { value == it.level } ?: OFF
        }
    }

    var type = AlertType.ACCELERATION
    var target: Target? = null
    var severity = Severity.OFF
    var descriptionCode: String? = null
        private set
    var descriptionText: String? = null
        private set

    /**
     * Sets the defaults; every other constructor delegates here first and then overwrites the
     * fields.
     */
    constructor(map: Map<String, Any?>) {
        type = AlertType.ACCELERATION
        severity = Severity.OFF
    }

    /**
     * Java callers get overloads that drop trailing defaults; a null severity is stored as OFF.
     */
    @JvmOverloads
    constructor(type: AlertType, target: Target, severity: Severity? = Severity.OFF, code: String? = null, text: String? = null) : this(emptyMap()) {
        this.type = type
        this.target = target
        this.severity = severity ?: Severity.OFF
        descriptionCode = code
        descriptionText = text
    }

    /**
     * True maps to LOW, and false or null to OFF, so this form can't express MEDIUM or HIGH.
     */
    constructor(type: AlertType, target: Target, isEnabled: Boolean? = false, code: String? = null, text: String? = null) : this(type, target, if (isEnabled == true) Severity.LOW else Severity.OFF, code, text)

    /**
     * Setting true always writes LOW, so re-enabling a HIGH alert drops it to LOW.
     */
    open var isEnabled: Boolean
        get() = severity != Severity.OFF
        set(value) {
            severity = if (value) Severity.LOW else Severity.OFF
        }

    /**
     * Orders by target (a null target sorts before any other), then type ordinal, then severity
     * ordinal, which follows level; description code and text play no part.
     */
    override fun compareTo(other: Alert): Int {
        if (compareValues(target, other.target) != 0)
            return compareValues(target, other.target)
        if (type != other.type)
            return type.compareTo(other.type)
        if (severity != other.severity)
            return severity.compareTo(other.severity)
        return 0
    }

    private fun compareId(id: String?, otherId: String?): Int {
        return if (id != null) {
            compareValues(id, otherId)
        } else {
            0
        }
    }

    open fun disable() {
        severity = Severity.OFF
    }

    class Acceleration(target: Target, severity: Severity? = Severity.OFF, code: String? = null, text: String? = null) : Alert(AlertType.ACCELERATION, target, severity, code, text) {

        constructor(target: Target, severity: Severity?) : this(target, severity, null, null)

        override fun toString(): String = "Acceleration alerts for $target: $severity"
    }

    class Braking(target: Target, severity: Severity? = Severity.OFF, code: String? = null, text: String? = null) : Alert(AlertType.BRAKING, target, severity, code, text) {

        constructor(target: Target, severity: Severity?) : this(target, severity, null, null)

        override fun toString(): String = "Braking alerts for $target: $severity"
    }

    class Cornering(target: Target, severity: Severity? = Severity.OFF, code: String? = null, text: String? = null) : Alert(AlertType.CORNERING, target, severity, code, text) {

        constructor(target: Target, severity: Severity?) : this(target, severity, null, null)

        override fun toString(): String = "Cornering alerts for $target: $severity"
    }

    /**
     * Enabled at LOW only when score is positive; the score is sent in requests but takes no part
     * in ordering.
     */
    class Distracted(target: Target, val score: Int = 0, code: String? = null, text: String? = null) : Alert(AlertType.DISTRACTED, target, score > 0, code, text) {

        constructor(target: Target, score: Int) : this(target, score, null, null)

        override fun toString(): String = "Distracted driving alerts for $target: $isEnabled"
    }

    /**
     * A positive threshold, e.g. 65, gives LOW severity; 0 or less gives OFF.
     */
    class Speeding(target: Target, speedThreshold: Int = 0, code: String? = null, text: String? = null) : Alert(AlertType.SPEEDING, target, speedThreshold > 0, code, text) {
        var speedThreshold = speedThreshold
            private set

        constructor(target: Target, speedThreshold: Int) : this(target, speedThreshold, null, null)

        override fun toString(): String = "Speeding alerts for $target: $speedThreshold"
        /**
         * Uses the base order unless the other is also a Speeding alert that ties on it, then
         * breaks the tie by threshold.
         */
        override fun compareTo(other: Alert): Int {
            if (other !is Speeding || super.compareTo(other) != 0)
                return super.compareTo(other)
            return speedThreshold.compareTo(other.speedThreshold)
        }

        override fun disable() {
            super.disable()
            speedThreshold = 0
        }
    }

    /**
     * Passes true to the base and then applies enabled in init, so severity ends up LOW or OFF
     * according to enabled.
     */
    class LateNight(target: Target, enabled: Boolean = false, startHhmm: Int = 0, endHhmm: Int = 0, code: String? = null, text: String? = null) : Alert(AlertType.LATE_NIGHT, target, true, code, text) {
        var startHhmm: Int = startHhmm
            private set
        var endHhmm: Int = endHhmm
            private set

        init {
            isEnabled = enabled
        }

        constructor(target: Target, enabled: Boolean, startHhmm: Int, endHhmm: Int) : this(target, enabled, startHhmm, endHhmm, null, null)

        override fun toString(): String = "Late night alerts for $target from $startHhmm to $endHhmm"
        /**
         * Same fallback as Speeding, then ties are broken by start and then by end.
         */
        override fun compareTo(other: Alert): Int {
            if (other !is LateNight || super.compareTo(other) != 0)
                return super.compareTo(other)
            if (startHhmm.compareTo(other.startHhmm) != 0)
                return startHhmm.compareTo(other.startHhmm)
            if (endHhmm.compareTo(other.endHhmm) != 0)
                return endHhmm.compareTo(other.endHhmm)
            return 0
        }

        /**
         * With severity OFF and the window zeroed, a disabled alert compares equal to a default
         * one for the same target.
         */
        override fun disable() {
            super.disable()
            startHhmm = 0
            endHhmm = 0
        }
    }

    /**
     * Severity starts as OFF, and isEnabled reads enabledState instead. The val enable keeps the
     * constructor value, which toString and AlertComposer report even after isEnabled is set.
     */
    class Geofence(target: Target, val enable: Boolean = false, code: String? = null, text: String? = null) : Alert(AlertType.GEOFENCE, target, severity = null, code = code, text = text) {
        private var enabledState = enable

        constructor(target: Target, enable: Boolean) : this(target, enable, null, null)

        override var isEnabled: Boolean
            get() = enabledState
            set(isEnabled) {
                enabledState = isEnabled
            }

        override fun toString(): String = "Geofence alerts for $target is enabled = $enable)"
    }

    companion object {
        // Converts a time of day in milliseconds into an HHMM number, e.g. 5400000 -> 130
        protected fun timeMillisToHhmm(timeMillis: Int) = timeMillis.div(1000 * 60).let { mm ->
            mm % 60 + mm / 60 * 100
        }
    }
}
