/*
 * Monitors report motion here, naming themselves and a confidence; ActivityMonitor passes 3.
 */
package com.melriro.mobile.android.tripdetection

interface MonitorCallbacks {
    fun onMotionDetected(source: Monitor, confidence: Int)
}
