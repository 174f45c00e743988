/*
 * Receives a log event: its level, a nullable source and the message.
 */
package com.norsatia.android.log

interface DsLogListener {
    fun log(level: DsLogLevel, source: String?, message: String)
}
