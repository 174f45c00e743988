/*
 * Each method picks one DsLogLevel and returns whatever DsLogManager.log returns. @JvmStatic lets
 * Java callers write Log.d without INSTANCE.
 */
package com.norsatia.android.log

/**
 * Static logging facade: every message goes through DsLogManager to its listeners.
 */
object Log {
    @JvmStatic
    fun d(tag: String?, message: String) = DsLogManager.log(DsLogLevel.DEBUG, tag, message)

    @JvmStatic
    fun i(tag: String?, message: String) = DsLogManager.log(DsLogLevel.INFO, tag, message)

    @JvmStatic
    fun w(tag: String?, message: String) = DsLogManager.log(DsLogLevel.WARNING, tag, message)

    @JvmStatic
    fun e(tag: String?, message: String) = DsLogManager.log(DsLogLevel.ERROR, tag, message)

    /**
     * Appends the throwable's stack trace to the message after a newline, all at ERROR level.
     */
    @JvmStatic
    fun e(tag: String?, message: String, throwable: Throwable?) =
        DsLogManager.log(DsLogLevel.ERROR, tag, message + "\n" + android.util.Log.getStackTraceString(throwable))
}
