/*
 * Sensor sampling frequencies; hz goes to SensorProviderManager's rate setters in TripManager.
 */
package com.melriro.mobile.android.tripdetection

enum class SamplingRate(val hz: Int) {
    ONE_HZ(1),
    TEN_HZ(10)
}
