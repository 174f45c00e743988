/*
 * Prints each event to standard output and counts those at ERROR level.
 */
package com.norsatia.android.log

class DsUnitTestLogListener : DsLogListener {
    var errorCount: Int = 0

    override fun log(level: DsLogLevel, source: String?, message: String) {
        println("$level: $source: $message")
        if (level == DsLogLevel.ERROR) errorCount++
    }
}
