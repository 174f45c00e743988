/*
 * Callbacks of one detection run, both delivered on the main thread; onScanFinished ends the run.
 */
package com.norsatia.android.devices.listeners

import com.norsatia.android.devices.DsDevice
import com.norsatia.android.handlers.DsResult

interface DsDeviceUpdateListener {

    /**
     * A device of the detection run was seen.
     */
    fun onDeviceUpdated(device: DsDevice?)

    /**
     * The detection run timed out; [status] is a success when a device was seen during it.
     */
    fun onScanFinished(status: DsResult)
}
