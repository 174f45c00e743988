package com.norsatia.android.log

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Manages a set of files as a well behaved logging mechanism.
 * - The location of the files is a folder determined by the caller.
 * - A new file is started each day or, if a size limit is set, once that limit is reached.
 * - Files older than [daysToKeep] days are purged when the manager is created.
 * Apart from keeping a bound on the amount of log files stored, inserting a creation date into the file name
 * also helps to see which files are the most recent.
 * @param directory The folder where the log files will be stored.
 * @param daysToKeep The number of days for which the log files will be kept.
 * @param maxSize The size in bytes at which a new log file is started.
 */
abstract class LogFileManager(
    val directory: File,
    private val daysToKeep: Int,
    private val maxSize: Long = 0 // Default for no restriction.
) {
    /**
     * The date of the current file. It is compared with the write date only when no size limit is
     * set.
     */
    private var logDate: LocalDate?
    internal var logFile: File

    /**
     * Purging runs after the current file is chosen. A reused file older than daysToKeep can be
     * deleted, and the next write then creates a new one because exists() is checked.
     */
    init {
        // An existing file might be reopened in support of an application session that was broken by an
        // unexpected crash. Search for the most recent file and use it if it exists.
        val now = LocalDateTime.now()
        // The file with the greatest name in the directory is reused. A file is created only when
        // the directory holds no files.
        logFile = getLatestLogFile(directory) ?: prepareLogFile(now)
        // The date comes from that file's creation time, so a file reused from an earlier day
        // rolls over on the first write.
        logDate = getLatestLogFileDate(directory) ?: now.toLocalDate()
        // To maintain control over the amount of storage consumed, additional files older than these will
        // be deleted.
        purgeOldFiles()
    }

    /**
     * Writes a line of text to the log file managed by this object.
     * @param now The time at which the line of text is generated.
     */
    open fun writeLogMessage(now: LocalDateTime, message: String) {
        // Write a message and close the file.
        try {
            // Create a new file if necessary.
            if (!logFile.exists() || needsNewFile(now)) {
                // With maxSize > 0 only size starts a new file, otherwise only a change of date.
                // prepareLogFile updates logFile and logDate itself.
                prepareLogFile(now)
            }
            // appendText opens, appends and closes for every line, so nothing stays buffered.
            logFile.appendText(message)
        } catch (ex: IOException) {
            // The failure only goes to the system log. The line is lost and the caller sees no
            // exception.
            Log.e(LOG_TAG, "Error while writing log to file", ex)
        }
    }

    /**
     * Use size or date limit as instructed to determine if a new file is necessary.
     * @return true if a new log file should be created.
     */
    private fun needsNewFile(today: LocalDateTime) =
        if (maxSize > 0) logFile.length() >= maxSize else logDate != today.toLocalDate()

    /**
     * Names must sort by age, because getLatestLogFile picks the greatest name.
     */
    abstract fun formatLogFileName(localDateTime: LocalDateTime): String

    /**
     * Create a new log file using a selectable name. Provides a text header and updates the revision date of
     * the log file.
     * @param today The date and time to use in formatting the file name and text header.
     * @return A [File] object encapsulating the new log file.
     */
    @VisibleForTesting
    @Throws(IOException::class)
    internal open fun prepareLogFile(today: LocalDateTime): File {
        // Update the logging date and name of the log file.
        logDate = today.toLocalDate()
        // If the name already exists, createNewFile leaves the file alone and the header is
        // appended after the old content.
        logFile = File(directory, formatLogFileName(today))
        // The directory is recreated here if it was removed since the last file.
        directory.mkdirs()
        logFile.createNewFile()
        // Write out a file header.
        val format = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG).withZone(ZoneId.systemDefault())
        // The header uses the current clock rather than today, in the system zone's long localized
        // format.
        logFile.appendText(LocalDateTime.now().format(format) + "\n")
        return logFile
    }

    /**
     * Purges any files older than a number specified as the `daysToKeep` when this object was defined.
     * Upon completion, any files remaining are not older than that limit.
     */
    @VisibleForTesting
    @Throws(IOException::class)
    internal fun purgeOldFiles() {
        // The cutoff is local midnight daysToKeep days back. For example, daysToKeep 7 keeps files
        // modified since midnight seven days ago. Zero keeps only files modified today.
        val purgeTimeMillis = LocalDate.now().minusDays(daysToKeep.toLong())
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        // Every regular file in the directory is considered, not just log files. A null listing
        // skips the purge.
        directory.listFiles()
            ?.filter { it.isFile }
            ?.filter { it.lastModified() < purgeTimeMillis }
            ?.forEach {
                Log.d(LOG_TAG, "Deleting ${it.path}")
                // The delete result is ignored, so a file that cannot be removed stays.
                it.delete()
            }
    }

    /**
     * Searches a folder for the most recent log file, judged by the descending order of the file names.
     * @return The most recent [File] or `null` if none is found.
     */
    @Throws(IOException::class)
    internal fun getLatestLogFile(folder: File): File? =
            folder.listFiles()?.filter { it.isFile }?.takeIf { it.isNotEmpty() }
                ?.toMutableList()
                ?.apply {
                    // Sorting is only needed when there is more than one file.
                    if (size > 1) sortByDescending { it.name }
                }?.get(0)

    /**
     * Extracts the creation time of the file specified from the files properties.
     * @return The date from an underlying file.
     */
    private fun getLatestLogFileDate(folder: File): LocalDate? =
        getLatestLogFile(folder)?.let {
            localDateFromMillis(Files.readAttributes(it.toPath(), BasicFileAttributes::class.java).creationTime().toMillis())
        }

    /**
     * init calls start() before the handler is built, because the looper exists only once the
     * thread runs. Posted writes run one at a time, in order.
     */
    class LogHandlerThread : HandlerThread("LogHandlerThread") {
        init {
            start()
        }

        private val handler: Handler = Handler(looper)

        fun post(runnable: Runnable) {
            handler.post(runnable)
        }

    }

    companion object {
        private val LOG_TAG = LogFileManager::class.java.simpleName

        fun localDateFromMillis(milliseconds: Long): LocalDate {
            return Instant.ofEpochMilli(milliseconds)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
        }

        fun millisFromLocalDate(localDate: LocalDate): Long {
            val localDateTime = localDate.atStartOfDay()
            return millisFromLocalDate(localDateTime)
        }

        fun millisFromLocalDate(localDateTime: LocalDateTime): Long {
            // The value is interpreted in the system default zone. A local time inside a
            // daylight-saving gap is shifted forward.
            return localDateTime.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli() ?: 0L
        }
    }
}
