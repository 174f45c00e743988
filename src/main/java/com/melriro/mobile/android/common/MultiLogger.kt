/*
 * Writes log lines to files through DsLogManager. The level methods send each message there with a
 * "file - function:line" source. The listener registered at construction filters by minimumLevel,
 * formats the line and posts the file write to a handler thread. Files go to directory under names
 * built from deviceId by the inner LogListenerManager.
 */
package com.melriro.mobile.android.common

import android.text.format.DateFormat
import androidx.annotation.VisibleForTesting
import com.norsatia.android.log.DsLogLevel
import com.norsatia.android.log.DsLogListener
import com.norsatia.android.log.DsLogManager
import com.norsatia.android.log.LogFileManager
import java.io.File
import java.time.LocalDateTime
import java.util.Date

class MultiLogger(private val minimumLevel: DsLogLevel,
                  private val directory: File,
                  private val daysToKeep: Int,
                  private val deviceId: String
) : Logger {

    /**
     * Initialized before init runs, so the handler thread exists before the listener can receive a
     * message.
     */
    private val logHandlerThread: LogFileManager.LogHandlerThread = LogFileManager.LogHandlerThread()
    @VisibleForTesting internal val logFileManager: LogListenerManager

    init {
        // Assigned before the listener is added, because the task the listener posts reads it.
        logFileManager = LogListenerManager(directory, daysToKeep)
        DsLogManager.addListener(object : DsLogListener {
            override fun log(level: DsLogLevel, source: String?, message: String) {
                // Messages whose severity is below minimumLevel's are dropped before any
                // formatting, whichever code sent them to DsLogManager.
                if (level.severity >= minimumLevel.severity) {
                    // The line is built on the caller's thread, so its timestamp and thread name
                    // are the caller's; only the file write runs on the handler thread.
                    // Resulting shape: "<yyyy-MM-dd hh:mm:ss AM/PM> [INFO] <thread> Foo.kt -
                    // bar:42 - text". The hour uses a 12-hour clock.
                    val line = DateFormat.format("yyyy-MM-dd hh:mm:ss a", Date())
                            .toString() + " [" + level + "] <" + (Thread.currentThread()
                            .name?: "UNKNOWN") + "> " + source + " - " + message + "\n"
                    logHandlerThread.post {
                        logFileManager.writeLogMessage(LocalDateTime.now(), line)
                    }
                }
            }

        })
    }

    override fun verbose(message: String, file: String, function: String, line: Int) {
        this.log(DsLogLevel.VERBOSE, message, file, function, line)
    }

    override fun debug(message: String, file: String, function: String, line: Int) {
        this.log(DsLogLevel.DEBUG, message, file, function, line)
    }

    override fun info(message: String, file: String, function: String, line: Int) {
        this.log(DsLogLevel.INFO, message, file, function, line)
    }

    override fun warning(message: String, file: String, function: String, line: Int) {
        this.log(DsLogLevel.WARNING, message, file, function, line)
    }

    override fun error(message: String, file: String, function: String, line: Int) {
        this.log(DsLogLevel.ERROR, message, file, function, line)

    }

    /**
     * Messages never go straight to the file; they reach it only through DsLogManager and the
     * listener registered in init.
     */
    private fun log(logLevel: DsLogLevel, message: String, file: String, function: String, line: Int) {
        DsLogManager.log(logLevel, "$file - $function:$line", message)
    }


    /**
     * Declared inner so the file name can use the outer deviceId. For deviceId abc the name is
     * "abc_<millis>_3.log", where millis is millisFromLocalDate of the time LogFileManager passes
     * in.
     */
    @VisibleForTesting internal inner class LogListenerManager(directory: File, daysToKeep: Int) : LogFileManager(directory, daysToKeep, 0) {
        override fun formatLogFileName(localDateTime: LocalDateTime): String {
            return "${deviceId}_${millisFromLocalDate(localDateTime)}_3.log"
        }
    }
}
