package com.norsatia.android.log

import java.util.concurrent.CopyOnWriteArrayList

object DsLogManager : DsLogListener {
    // Any thread may log while another adds or replaces a listener.
    private val listeners: MutableList<DsLogListener> = CopyOnWriteArrayList()
    var isDiagnosticMode: Boolean

    @JvmStatic
    fun addListener(logListener: DsLogListener) {
        listeners.add(logListener)
    }

    @JvmStatic
    fun setListener(logListener: DsLogListener?) {
        // This also removes the default syslog listener. Passing null leaves no listener, so
        // messages are dropped.
        listeners.clear()
        if (logListener != null) addListener(logListener)
    }

    override fun log(level: DsLogLevel, source: String?, message: String) {
        for (listener in listeners) {
            listener.log(level, source, message)
        }
    }

    /**
     * Only the first letter of the level is used. For example, WARNING from "Net" gives "[W] Net:
     * msg". A null source prints as "null".
     */
    @JvmStatic
    fun formatLogInfo(level: DsLogLevel, source: String?, message: String) =
        "[" + level.name.get(0) + "] " +
                "$source: $message"

    init {
        // A generic default listener for simply adding messages to the android logs. It can be replaced
        // through setListener.
        listeners.add(DsAndroidSyslogListener())
        isDiagnosticMode = true
    }
}
