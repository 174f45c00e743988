package com.melriro.mobile.android.tripdetection

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.norsatia.android.timekeeper.TimeKeeper

/**
 * State machine for trip detection. It reacts to [DriveManagerEvent]s and moves between the
 * inactive, rest, check and drive states, starting and stopping the detectors and notifying
 * the internal trip callbacks on the way.
 */
class DriveManager(
    val mContext: Context,
    val motionManager: MotionManager,
    callbacks: GTACallbacks?,
    config: Configuration,
    val tripValidationInterface: TripValidationManagerInterface
) : EventListener {

    // These are the states that the Drive Detection Engine can be in.
    enum class State {
        inactive,
        rest,
        check,
        drive
    }

    @JvmField
    var state = State.inactive

    @JvmField
    var mInternalTripCallbacks: InternalTripLifeCycleCallbacks? = null

    // Detects when a drive has stopped
    protected val mStopDetector: Detector?

    // State based records and providers
    protected var mStateChangedRecordProvider = StateChangedRecordProvider()
    protected var mTripTriggerRecordProvider = TripTriggerRecordProvider()

    fun getStateChangedRecordProvider(): Provider = mStateChangedRecordProvider
    fun getTripTriggerRecordProvider(): Provider = mTripTriggerRecordProvider

    @VisibleForTesting
    fun setStateChangedRecordProvider(provider: StateChangedRecordProvider) {
        mStateChangedRecordProvider = provider
    }

    fun isTripStarted(): Boolean = state == State.drive

    fun setInternalTripLifeCycleCallbacks(callbacks: InternalTripLifeCycleCallbacks?) {
        mInternalTripCallbacks = callbacks
    }

    init {
        // Events from the motion manager are delivered to this engine
        motionManager.setEventDetector(this)

        // The stop detector gets this engine as its listener, so its events reach receivedEvent
        // like those of the motion manager.
        mStopDetector = StopDetectorActivityAndGPS(
            mContext,
            null,
            this,
            StopActivityDetector(callbacks),
            SpeedDetector(SpeedDetector.SPEED_MODE_NOT_DRIVING, 90000L)
        )
    }

    /**
     * Transitions into the rest state.
     */

    fun start() {
        // Unlike events, start() and stop() transition from any state and run the current state's
        // exit work first.
        transitionTo(State.rest)
    }

    /**
     * Transitions into the inactive state.
     */
    fun stop() {
        transitionTo(State.inactive)
    }

    override fun onEventDetected(event: DriveManagerEvent?, param: Int) {
        receivedEvent(event, param)
    }

    /**
     * Without a parameter the event is handled as param 0, so a wakeUp logs no wait time.
     */
    override fun onEventDetected(event: DriveManagerEvent?) {
        receivedEvent(event, 0)
    }

    /**
     * Each event moves the engine only from the states listed below; in any other state it is
     * ignored and nothing is recorded.
     */
    @Synchronized
    fun receivedEvent(event: DriveManagerEvent?, param: Int) {

        when (event) {
            DriveManagerEvent.activation -> {
                // We only want to leave the INACTIVE state if we have an activation event.
                if (state == State.inactive) {
                    log.d("DRIVE MANAGER STATE TRANSITION: \"" + state.name + "\" --> \"check\" due to \"activation\" event")
                    transitionTo(State.check)
                }
            }

            DriveManagerEvent.deactivation -> {
                // A deactivation while already inactive causes no transition.
                if (state != State.inactive) {
                    log.d("DRIVE MANAGER STATE TRANSITION: \"" + state.name + "\" --> \"inactive\" due to \"deactivation\" event")
                    transitionTo(State.inactive)
                }
            }

            DriveManagerEvent.wakeUp -> {
                if (state == State.rest) {
                    if (param != 0) {
                        log.i("WakeUp event with time to wait in check state; $param")

                    }
                    log.d("DRIVE MANAGER STATE TRANSITION: " + state.name + " --> \"check\" due to \"wakeUp\" event")
                    // param goes to onEntry for the check state as its only vararg.
                    transitionTo(State.check, param)
                }
            }

            DriveManagerEvent.driving -> {
                // We only want to leave the CHECK state if we have some driving that's been detected.
                if (state == State.check) {
                    log.d("DRIVE MANAGER STATE TRANSITION: \"" + state.name + "\" --> \"drive\" due to \"driving\" event")
                    transitionTo(State.drive)
                }
            }

            DriveManagerEvent.notDriving -> {
                // A notDriving event in the CHECK state means no drive was confirmed, so go back to REST.
                if (state == State.check) {
                    log.d("DRIVE MANAGER STATE TRANSITION: \"" + state.name + "\" --> \"rest\" due to \"notDriving\" event")
                    transitionTo(State.rest)

                    // We could receive a notDriving event while we are in the DRIVE state as well.
                } else if (state == State.drive) {
                    log.d("DRIVE MANAGER STATE TRANSITION: \"" + state.name + "\" --> \"rest\" due to \"notDriving\" event")
                    transitionTo(State.rest)
                }
            }

            else -> {
            }
        }
    }

    /**
     * There is no check for newState == state, so a repeated transition runs onExit and onEntry
     * again. Synchronized like receivedEvent, so start() and stop() cannot interleave with an
     * event.
     */
    @Synchronized fun transitionTo(newState: State, vararg params: Any) {
        val oldState = state

        // Recorded before exit work, so the record precedes any callbacks fired by onExit.
        logStateChanged(oldState, newState)

        // clean up and any exit state transitions
        onExit(oldState)

        // The state is set before onEntry, so isTripStarted() already returns true inside
        // tripStarted().
        state = newState

        // Do any entry transition work now.
        onEntry(newState, *params)
    }

    /**
     * Records the transitions between the rest, check and drive states.
     * Transitions into or out of the inactive state are not recorded.
     */
    private fun logStateChanged(oldState: State, newState: State) {
        // Recorded pairs are rest->check, rest->drive, check->rest, check->drive and drive->rest;
        // a same-state transition is never recorded.
        var transitionAccepted = false
        if (oldState != null && newState != null) {
            when (oldState) {
                State.rest -> if (newState == State.check ||
                    newState == State.drive
                ) {
                    transitionAccepted = true
                }

                State.check -> if (newState == State.rest ||
                    newState == State.drive
                ) {
                    transitionAccepted = true
                }

                State.drive -> if (newState == State.rest) {
                    transitionAccepted = true
                }

                else -> {
                }
            }
        }
        if (transitionAccepted) {
            mStateChangedRecordProvider
                .onStateChanged(oldState, newState)
        }
    }

    /**
     * Called when the engine is leaving `state`, to clean up the work of that state.
     *
     * @param state the state that it is exiting from
     */
    fun onExit(state: State?) {
        when (state) {
            State.rest -> {
                log.d("About to leave the rest state")
            }
            State.check -> {
                log.d("About to leave the check state")
                tripValidationInterface.stop()

            }
            State.drive -> {
                log.d("About to leave the drive state")
                mStopDetector?.stop(mContext)
                mInternalTripCallbacks?.tripStopped(true)
            }
            State.inactive -> {
                log.d("About to leave the inactive state")
            }
            else -> {
            }
        }
    }


    /**
     * Called for the state that this engine is now entering.
     *
     * @param state  State - the new state being entered.
     * @param params Object ... - any parameters needed to assist the initialization.
     */
    fun onEntry(state: State?, vararg params: Any) {
        when (state) {
            State.rest -> {
                log.d("Just entered the rest state")
                // Reported on every entry to rest, including from check where no trip was started.
                mInternalTripCallbacks?.tripStopped(false)
                log.i("Going into rest, resetting MoM")
                motionManager.start(
                    mContext,
                    TimeKeeper.timeTracker.currentTimeMillis()
                )
            }
            State.check -> {
                log.d("Just entered the check state")
                tripValidationInterface.start()
                mInternalTripCallbacks?.recordingStarted()
            }
            State.drive -> {
                log.d("Just entered the drive state")
                // Each drive starts the stop detector with a fresh empty list.
                mStopDetector?.start(mContext, System.currentTimeMillis(), ArrayList<Int>())
                mInternalTripCallbacks?.tripStarted()
            }
            State.inactive -> {
                // Stops every component whatever the previous state was, so stop() shuts down from
                // any state even if onExit already stopped some of them.
                log.d("Just entered the inactive state")
                mStopDetector?.stop(mContext)
                tripValidationInterface.stop()
                motionManager.stop(mContext, System.currentTimeMillis())
                mInternalTripCallbacks?.tripStopped(false)
            }
            else -> {
            }
        }
    }

    override fun onDetectorUpdated() {

    }

}
