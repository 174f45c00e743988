package com.melriro.mobile.android.tripdetection;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A Monitor reads data from the phone (like accelerometer data,
 * or wifi/bluetooth activated etc) which can be used by a {@link DataAnalyzer} to
 * detect the start or the stop of a trip.
 * <p>
 */
public abstract class Monitor implements DataAnalyzer {
    /**
     * This is null until setListener is called. Subclasses must check it before reporting motion.
     */
    protected MonitorCallbacks mMonitorCallbacks;
    /**
     * Subclasses guard their command state with this lock.
     */
    protected final Object mLock = new Object();
    protected BroadcastReceiver mReceiver;

    public void setListener(MonitorCallbacks callback) {
        mMonitorCallbacks = callback;
    }

    public MonitorCallbacks getListener() {
        return mMonitorCallbacks;
    }

    // ------------------------------------------------------
    // DataAnalyzer abstract
    // ------------------------------------------------------

    /**
     * Methods to be implemented by monitors to indicate which intents should be registered for receiving broadcasts.
     *
     * @return a string array of the intent filtering actions
     */
    public abstract String[] getIntentFilterActions();

    /**
     * Enables the given receiver component.
     *
     * @param ctx    the context
     * @param target the component class
     * @see PackageManager#COMPONENT_ENABLED_STATE_ENABLED
     */
    public void enableReceiver(Context ctx, Class<?> target) {
        ComponentName compName = new ComponentName(ctx, target);

        // set component status
        ctx.getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the given receiver component.
     *
     * @param ctx    the context
     * @param target the component class
     * @see PackageManager#COMPONENT_ENABLED_STATE_DISABLED
     */
    public void disableReceiver(Context ctx, Class<?> target) {
        ComponentName compName = new ComponentName(ctx, target);

        // set component status
        ctx.getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
