/*
 * Reports whether GPS is switched on, and signals that driving has stopped when GPS is switched
 * off. start seeds the state from a LocationManager passed as the only option, then registers a
 * receiver for provider-change broadcasts. On each broadcast the receiver rereads the GPS state
 * and, if GPS is off and an event listener is set, sends notDriving with confidence 100. isDriving
 * returns the last state seen, and stop unregisters the receiver.
 */
package com.melriro.mobile.android.tripdetection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norsatia.android.log.Log;

import java.util.List;

/**
 * An {@link Detector} implementation that detects if the GPS service has been turned ON or OFF by
 * listening to {@code LocationManager#PROVIDERS_CHANGED_ACTION} broadcasts.
 *
 */
public class LocationStateDetector extends Detector {

    private static final String LOG_TAG = "LocationStateDetector";

    private BroadcastReceiver mReceiver;

    private boolean isGPSEnabled = false;

    /**
     * @see DataAnalyzer#start(Context, long, List)
     */
    @Override
    public void start(@Nullable Context context, long timestamp, @NonNull final List<?> options) {
        Log.d(LOG_TAG, "Start location state detector using LocationManager");

        // if the location manager for gps is on, we consider the user being on a trip
        if (options != null && options.size() == 1 && options.get(0) instanceof LocationManager) {
            LocationManager locationManager = (LocationManager) options.get(0);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                isGPSEnabled = true;
            }
        }

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOG_TAG, "Location Provider changed " +intent.getExtras());
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // The flag is refreshed on every broadcast, so switching GPS back on makes
                // isDriving true again.
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(locationManager != null) {
                    // PROVIDERS_CHANGED_ACTION fires for changes to any provider, so notDriving
                    // can be sent again whenever another provider changes while GPS is still off.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && getMEventListener() != null) {
                        Log.e(LOG_TAG, "GPS provider is no longer available, stopping trip");
                        getMEventListener().onEventDetected(DriveManagerEvent.notDriving, 100);
                    }
                }
            }
        };
        // With a null context the receiver is built but never registered, and stop with a null
        // context skips unregistering.
        if (context != null) {
            Log.d(LOG_TAG, "Register global receiver for LocationManager.PROVIDERS_CHANGED_ACTION");
            context.registerReceiver(mReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }

    /**
     * @see DataAnalyzer#stop(Context)
     */
    @Override
    public void stop(Context context) {
        Log.d(LOG_TAG, "Stop location state detector");

        // Stopping does not reset isGPSEnabled, so isDriving keeps returning the last value seen.
        if (mReceiver != null && context != null) {
            Log.d(LOG_TAG, "Unregister global receiver for LocationManager.PROVIDERS_CHANGED_ACTION");
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * @return true if the GPS service is available, false otherwise..
     */
    @Override
    public boolean isDriving() {
        return isGPSEnabled;
    }

    /**
     * @return always 100
     */
    @Override
    public int getConfidence() {
        return 100;
    }
}
