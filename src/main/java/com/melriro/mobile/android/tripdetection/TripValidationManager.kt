/*
 * Passes lifecycle calls to each TripValidator in list and turns their verdict into a
 * DriveManagerEvent. A validation yields driving and a discard yields notDriving. Either outcome
 * then stops every validator.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Context

/**
 * Package name: com.melriro.mobile.android.tripdetection
 */
internal class TripValidationManager(
    private val context: Context,
    private val listener: EventListener?,
    private val list: List<TripValidator>
) : TripValidationManagerInterface, TripValidatorCallbackListener {
    override fun start() {
        for (validator in list) {
            validator.start(context)
        }
    }

    override fun reset() {
        for (validator in list) {
            validator.reset()
        }
    }

    override fun stop() {
        for (validator in list) {
            validator.stop(context)
        }
    }

    override fun onTripValidated() {
        // The event is sent before the validators are stopped; a null listener skips the event but
        // they are still stopped.
        listener?.onEventDetected(DriveManagerEvent.driving)

        this.stop()
    }


    override fun onTripDiscarded(reason: String) {
        listener?.onEventDetected(DriveManagerEvent.notDriving)

        this.stop()
    }
}
