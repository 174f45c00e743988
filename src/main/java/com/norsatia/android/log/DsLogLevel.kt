/*
 * Ranks log levels by severity, from VERBOSE (0) to ERROR (4).
 */
package com.norsatia.android.log

enum class DsLogLevel(val severity: Int) {
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    WARNING(3),
    ERROR(4)
}
