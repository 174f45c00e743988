/*
 * A Logger that discards every message, handed out as one lazily created shared instance.
 */
package com.melriro.mobile.android.tripdetection;

import com.melriro.mobile.android.common.Logger;

/**
 * This class consumes all logs.
 */
class NoOpLogs implements Logger {
    /**
     * The constructor is private, so getInstance is the only way to obtain an instance.
     */
    private NoOpLogs() {

    }

    private static NoOpLogs logger = null;

    /**
     * The lazy check is not synchronized, so concurrent first calls may each build an instance;
     * each one holds no state and behaves the same.
     */
    public static NoOpLogs getInstance() {
        if (logger == null) {
            logger = new NoOpLogs();
        }
        return logger;
    }

    /**
     * All ten logging methods ignore their arguments and return immediately.
     */
    @Override
    public void d(String message) {
        // do nothing
    }

    @Override
    public void debug(String tag, String message, String logLevel, int lineNumber) {
        // do nothing
    }

    @Override
    public void e(String message) {
        // do nothing
    }

    @Override
    public void error(String tag, String message, String logLevel, int lineNumber) {
        // do nothing
    }

    @Override
    public void i(String message) {
        // do nothing
    }

    @Override
    public void info(String tag, String message, String logLevel, int lineNumber) {
        // do nothing
    }

    @Override
    public void v(String message) {
        // do nothing
    }

    @Override
    public void verbose(String tag, String message, String logLevel, int lineNumber) {
        // do nothing
    }

    @Override
    public void w(String message) {
        // do nothing
    }

    @Override
    public void warning(String tag, String message, String logLevel, int lineNumber) {
        // do nothing
    }
}
