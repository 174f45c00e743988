package com.norsatia.android.log

import androidx.annotation.VisibleForTesting
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * A log listener that simply writes its messages to the specified folder. It uses [DsLogListenerManager] to
 * keep the number of log files under control.
 *
 * @param minLevel The minimum level of event that will be logged to the file.
 * @param directory The directory where the log files will be stored.
 * @param daysToKeep The number of days for which the log files will be kept.
 * @param maxSize The size in bytes at which a new log file is started.
 */
open class DsLogFileListener @JvmOverloads constructor(
    private val minLevel: DsLogLevel,
    internal val directory: File,
    daysToKeep: Int,
    maxSize: Long = 0 // Default for no restriction.
) : DsLogListener {
    /**
     * All file writes run in order on this single background thread, so log() never waits on disk
     * I/O.
     */
    private val logHandlerThread = LogFileManager.LogHandlerThread()
    /**
     * Building the manager reopens or creates a log file and purges old files. This happens on the
     * constructing thread.
     */
    private val logFileManager = DsLogListenerManager(directory, daysToKeep, maxSize)

    override fun log(level: DsLogLevel, source: String?, message: String) {
        // Filter out events that are below the minimum level.
        if (level.severity >= this.minLevel.severity) {
            // The time is taken at the call, not when the queued write runs. Queued lines keep
            // their real time, and rollover is decided by it.
            val now = LocalDateTime.now()
            // Only the time of day is written, for example 14:05:09.123. The date comes from the
            // file name.
            val line = now.format(DateTimeFormatter.ISO_LOCAL_TIME) + " " + DsLogManager.formatLogInfo(level, source, message) + "\n"
            logHandlerThread.post {
                logFileManager.writeLogMessage(now, line)
            }
        }
    }

    /**
     * The file which is currently being written to.
     */
    val currentLogFile: File
        get() = logFileManager.logFile

    /**
     * Log file manager naming its files after the time at which they were started.
     * @param directory The folder where the log files will be stored.
     * @param daysToKeep The number of days for which the log files will be kept.
     * @param maxSize The size in bytes at which a new log file is started.
     */
    @VisibleForTesting
    open class DsLogListenerManager(
        directory: File,
        daysToKeep: Int,
        maxSize: Long = 0 // Default for no restriction.
    ) : LogFileManager(directory, daysToKeep, maxSize) {

        override fun formatLogFileName(localDateTime: LocalDateTime): String {
            // Names have millisecond resolution, so a file started when the last one is full gets
            // a name of its own.
            val timeStamp = localDateTime.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss.SSS"))
            return "$timeStamp-imssdk.log"
        }
    }
}
