package com.melriro.mobile.android.tripdetection;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.VisibleForTesting;

import com.melriro.mobile.android.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and stops the monitors and turns their motion reports into wakeUp events.
 */
public class MotionManager implements MonitorCallbacks {

    private final List<Monitor> mMonitors;

    private EventListener mEventListener;

    private static final Logger log = LogKt.getLog();

    private TripTriggerRecordProvider mTripTriggerRecordProvider;

    public MotionManager(Context ctx, List<Monitor> monitors) {
        mMonitors = monitors;
    }

    public MotionManager(Context ctx, List<Monitor> monitors, EventListener listener) {
        mEventListener = listener;
        mMonitors = monitors;
    }

    public void setEventDetector(EventListener detector) {
        mEventListener = detector;
    }

    public void start(Context ctx, long timestamp) {
        log.d("Starting MoM");
        // Each monitor gets its listener before it starts, so motion reported during start
        // reaches this manager. A null or empty list still enables MotionReceiver.
        if (mMonitors != null && mMonitors.size() > 0){
            for (int i = 0; i < mMonitors.size(); i++) {
                mMonitors.get(i).setListener(this);
                mMonitors.get(i).start(ctx, timestamp, new ArrayList<String>());
            }
        }

        // enable the MotionReceiver component that receives broadcasts triggered by monitors
        ComponentName compName = new ComponentName(ctx, MotionReceiver.class);
        ctx.getPackageManager().setComponentEnabledSetting(compName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void stop(Context context, long timestamp) {
        // The listener is cleared after each monitor stops, so late callbacks no longer reach this
        // manager. A null list, which start accepts, has nothing to stop.
        if (mMonitors != null) {
            for (Monitor monitor: mMonitors) {
                monitor.stop(context);
                monitor.setListener(null);
            }
        }
        unregisterReceiver(context);
        // disable the broadcast receiver that is being trigger from monitors. see MotionReceiver
        ComponentName compName = new ComponentName(context, MotionReceiver.class);
        // MotionReceiver stays disabled across restarts until start enables it again.
        context.getPackageManager().setComponentEnabledSetting(compName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onMotionDetected(Monitor source, int confidence) {
        log.d("Motion detected, waking up");

        // The monitor's confidence is passed through unchanged.
        if (mEventListener != null) {
            mEventListener.onEventDetected(DriveManagerEvent.wakeUp, confidence);
        }

        if (mTripTriggerRecordProvider != null) {
            mTripTriggerRecordProvider.onTripTriggered(source, confidence);
        }
    }

    /**
     * Decides if the event should be advertised to the listener; currently accepts every motion.
     */
    private boolean isValidMotion(Location lastLocation) {
        return true;
    }

    // -------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------

    /**
     * Registers the broadcast receiver to handle broadcast intent actions reported from monitors.
     *
     * @param context the receiving context
     * @param intentActions the intent actions to look for
     */
    private void registerReceiver(Context context, List<String> intentActions) {
        log.d("Registering generic MoM broadcast");
        // The filter always includes "c.i.gta.geofence" in addition to the actions given.
        // mReceiver must already be set.
        IntentFilter intentFilter = new IntentFilter(GeofenceBroadcastReceiver.GEOFENCE_BROADCAST_ACTION);

        // add the actions to the intent filter
        for (int i = 0; i < intentActions.size(); i++) {
            intentFilter.addAction(intentActions.get(i));
        }

        context.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Removes the broadcast receiver
     *
     * @param context the receiving context
     */
    private void unregisterReceiver(Context context) {
        // The reference is cleared even when context is null, so a second call does nothing.
        if (mReceiver != null) {
            if (context != null) {
                context.unregisterReceiver(mReceiver);
            }
        }
        // set reference to null
        mReceiver = null;
    }

    // ===========================================================
    // Monitor Manager methods
    // ===========================================================

    public List<Monitor> getMonitors() {
        return mMonitors;
    }

    // ===========================================================
    // Processes
    // ===========================================================
    /**
     * The broadcast receiver that should run any activities that can detect a trip start/stop.
     *
     * @see Monitor#getIntentFilterActions()
     */
    @VisibleForTesting
    protected BroadcastReceiver mReceiver;

    protected void setTripTriggerRecordProvider(TripTriggerRecordProvider tripTriggerRecordProvider) {
        mTripTriggerRecordProvider = tripTriggerRecordProvider;
    }
}
