/*
 * Holds one sensor reading with its accuracy and two timestamps. Equality is written by hand, so
 * the values array is compared by content rather than by reference.
 */
package com.norsatia.android.sensors

data class SensorEvent(
    val values: FloatArray,
    val sensorType: Int?,
    val accuracy: Int,
    val timeNanos: Long,
    val timeMillis: Long
) {
    // Compares the array by content; timeNanos takes part in equality but not in the hash
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SensorEvent

        if (!values.contentEquals(other.values)) return false
        if (sensorType != other.sensorType) return false
        if (accuracy != other.accuracy) return false
        if (timeMillis != other.timeMillis) return false
        if (timeNanos != other.timeNanos) return false

        return true
    }

    override fun hashCode(): Int {
        var result = values.contentHashCode()
        // A null sensorType hashes like 0, so such events can share a hash yet still differ under
        // equals.
        result = 31 * result + (sensorType ?: 0)
        result = 31 * result + accuracy
        result = 31 * result + timeMillis.hashCode()
        return result
    }
}
