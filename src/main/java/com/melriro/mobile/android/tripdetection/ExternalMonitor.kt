package com.melriro.mobile.android.tripdetection

import android.content.Context

/**
 * A monitor that has to be initialized with a context and reports the resulting status.
 */
abstract class ExternalMonitor : Monitor() {
    /**
     * Must be called with a Context before the Status it returns applies.
     */
    abstract fun initialize(context: Context): Status
}
