/*
 * Lists the telemetry streams that can be requested, each carrying a sampling rate that defaults
 * to ONE_HZ. The companion functions named after the sensor entries set that rate and return the
 * entry.
 */
package com.melriro.mobile.android.tripdetection

enum class TelemetryEvent {
    GPS,
    SPEED,
    ACCELEROMETER,
    GYROSCOPE,
    GRAVITY,
    USER_ACCELERATION,
    MAGNETOMETER

    ;

    var samplingRate: SamplingRate = SamplingRate.ONE_HZ
        private set

    companion object {
        /**
         * Each enum entry is one shared instance, so the rate set here applies to every reference
         * to ACCELEROMETER and the last call wins; the same holds for the other setters.
         */
        @JvmStatic
        fun ACCELEROMETER(samplingRate: SamplingRate): TelemetryEvent {
            return ACCELEROMETER.also { it.samplingRate = samplingRate }
        }

        @JvmStatic
        fun GYROSCOPE(samplingRate: SamplingRate): TelemetryEvent {
            return GYROSCOPE.also { it.samplingRate = samplingRate }
        }

        @JvmStatic
        fun GRAVITY(samplingRate: SamplingRate): TelemetryEvent {
            return GRAVITY.also { it.samplingRate = samplingRate }
        }

        @JvmStatic
        fun USER_ACCELERATION(samplingRate: SamplingRate): TelemetryEvent {
            return USER_ACCELERATION.also { it.samplingRate = samplingRate }
        }

        @JvmStatic
        fun MAGNETOMETER(samplingRate: SamplingRate): TelemetryEvent {
            return MAGNETOMETER.also { it.samplingRate = samplingRate }
        }
    }
}
