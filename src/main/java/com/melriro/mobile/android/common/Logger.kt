/*
 * Gives loggers five short entry points, v, d, i, w and e. Each one finds its caller's source
 * location in the current thread's stack and passes the message, file name, method name and line
 * number to the matching level method. Implementers supply only verbose, debug, info, warning and
 * error. The five short methods differ only in which of those they call. Each must be called
 * directly from the code being logged, because the caller is read from a fixed stack position.
 */
package com.melriro.mobile.android.common

interface Logger {

    fun verbose(message: String, file: String, function: String, line: Int)
    fun debug(message: String, file: String, function: String, line: Int)
    fun info(message: String, file: String, function: String, line: Int)
    fun warning(message: String, file: String, function: String, line: Int)
    fun error(message: String, file: String, function: String, line: Int)

    @Suppress
    fun v(message: String) {
        val stackTrace = Thread.currentThread().stackTrace
        if (stackTrace.size >= 5) {
            // Index 4 is taken as the caller's frame. Putting another call between the caller and
            // this read, such as a helper shared by the five methods, would report the wrong
            // location.
            val trace = stackTrace[4]
            val fileName = trace.fileName
            val functionName = trace.methodName
            val lineNumber = trace.lineNumber
            // If the stack is shorter than five frames, or the frame has no file or method name,
            // the message is dropped with no output.
            if (fileName != null && functionName != null) {
                this.verbose(message, fileName, functionName, lineNumber)
            }
        }
    }

    @Suppress
    fun d(message: String) {
        val stackTrace = Thread.currentThread().stackTrace
        if (stackTrace.size >= 5) {
            val trace = stackTrace[4]
            val fileName = trace.fileName
            val functionName = trace.methodName
            val lineNumber = trace.lineNumber
            if (fileName != null && functionName != null) {
                this.debug(message, fileName, functionName, lineNumber)
            }
        }
    }

    @Suppress
    fun i(message: String) {
        val stackTrace = Thread.currentThread().stackTrace
        if (stackTrace.size >= 5) {
            val trace = stackTrace[4]
            val fileName = trace.fileName
            val functionName = trace.methodName
            val lineNumber = trace.lineNumber
            if (fileName != null && functionName != null) {
                this.info(message, fileName, functionName, lineNumber)
            }
        }
    }

    @Suppress
    fun w(message: String) {
        val stackTrace = Thread.currentThread().stackTrace
        if (stackTrace.size >= 5) {
            val trace = stackTrace[4]
            val fileName = trace.fileName
            val functionName = trace.methodName
            val lineNumber = trace.lineNumber
            if (fileName != null && functionName != null) {
                this.warning(message, fileName, functionName, lineNumber)
            }
        }
    }

    @Suppress
    fun e(message: String) {
        val stackTrace = Thread.currentThread().stackTrace
        if (stackTrace.size >= 5) {
            val trace = stackTrace[4]
            val fileName = trace.fileName
            val functionName = trace.methodName
            val lineNumber = trace.lineNumber
            if (fileName != null && functionName != null) {
                this.error(message, fileName, functionName, lineNumber)
            }
        }
    }
}
