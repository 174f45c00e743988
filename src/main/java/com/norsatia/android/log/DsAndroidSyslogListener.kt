/*
 * Forwards each log event to Android's system log, choosing the Log call that matches its level,
 * with the source used as the tag.
 */
package com.norsatia.android.log

import android.util.Log

class DsAndroidSyslogListener : DsLogListener {
    override fun log(level: DsLogLevel, source: String?, message: String) {
        when (level) {
            DsLogLevel.VERBOSE -> Log.v(source, message)
            DsLogLevel.DEBUG -> Log.d(source, message)
            DsLogLevel.INFO -> Log.i(source, message)
            DsLogLevel.WARNING -> Log.w(source, message)
            DsLogLevel.ERROR -> Log.e(source, message)
        }
    }
}
