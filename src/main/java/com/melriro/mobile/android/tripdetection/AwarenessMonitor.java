/*
 * Registers a Google Awareness fence that turns TRUE when the device starts moving in a vehicle,
 * and turns that transition into a motion callback. start builds a broadcast PendingIntent for a
 * package-scoped action and registers the inner FenceReceiver for the same action. Then, under
 * mLock, it marks the command as started and submits the fence with that PendingIntent. The fence
 * client reports state changes as broadcasts; FenceReceiver filters them by fence key and calls
 * onMotionDetected on the shared MonitorCallbacks. stop flips the command under mLock and
 * unregisters the receiver.
 */
package com.melriro.mobile.android.tripdetection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.norsatia.android.log.DsLogManager;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.DetectedActivityFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.awareness.fence.HeadphoneFence;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.melriro.mobile.android.common.Logger;

import java.util.List;

class AwarenessMonitor extends Monitor {
    protected static final int COMMAND_STOP = 0;
    protected static final int COMMAND_START = 1;

    /**
     * The PendingIntent's intent, the dynamic receiver's IntentFilter and getIntentFilterActions
     * all use this action, so the three must stay identical for fence broadcasts to arrive.
     */
    private final String FENCE_RECEIVER_ACTION = "com.melriro.mobile.android.tripdetection_FENCE_RECEIVER_ACTION";
    /**
     * The fence is added and removed under this key; FenceReceiver only logs broadcasts that carry
     * any other key.
     */
    private final String FENCE_KEY = "fence_key";

    @VisibleForTesting
    protected Logger log;
    private PendingIntent mPendingIntent;
    /**
     * Written only while holding mLock: COMMAND_START after start and COMMAND_STOP after stop.
     */
    protected int mCommand = COMMAND_STOP;
    protected Context mContext;
    protected FenceReceiver mFenceReceiver;
    @VisibleForTesting
    protected FenceStateUtils fenceStateUtils = new FenceStateUtils();

    public AwarenessMonitor(Context ctx) {
        log = LogKt.getLog();

        mContext = ctx;

        // mCommand has already been set to COMMAND_STOP by its initializer, so the constructor
        // always takes the removeFences branch and clears any fence registered under FENCE_KEY.
        synchronized (mLock) {
            if (mCommand == COMMAND_START) {
                setupFences();
            } else {
                removeFences();
            }
        }
    }

    // ----------------------------------------------------------
    // DataAnalyzer interface
    // ----------------------------------------------------------

    /**
     * @see DataAnalyzer#start(Context, long, List)
     */
    @Override
    public void start(@NonNull Context context, long timestamp, @NonNull List<?> options) {
        int flags = 0;
        // From Android 12 (S) a PendingIntent must declare its mutability; FLAG_MUTABLE lets the
        // fence service add its state extras to the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Request code 0 and a fixed action always identify the same PendingIntent.
        // FLAG_UPDATE_CURRENT keeps that one and replaces its extras. The intent names this
        // package, so the mutable PendingIntent cannot be redirected to another app.
        mPendingIntent = PendingIntent.getBroadcast(context,
                0,
                new Intent(FENCE_RECEIVER_ACTION).setPackage(context.getPackageName()),
                flags);

        mFenceReceiver = new FenceReceiver();

        // register fence receiver
        context.registerReceiver(mFenceReceiver, new IntentFilter(FENCE_RECEIVER_ACTION));

        // mPendingIntent is assigned above before this block runs, because setupFences passes it
        // to addFence and would otherwise register the fence with no intent.
        synchronized (mLock) {
            mCommand = COMMAND_START;
            setupFences();
        }
    }

    /**
     * @see DataAnalyzer#stop(Context)
     */
    @Override
    public void stop(Context context) {
        synchronized (mLock) {
            mCommand = COMMAND_STOP;
        }

        // The null check lets stop run before start, or run twice, without calling
        // unregisterReceiver on a receiver that is not registered, which Android rejects with
        // IllegalArgumentException.
        if (mFenceReceiver != null) {
            context.unregisterReceiver(mFenceReceiver);
            mFenceReceiver = null;
        }
    }

    // --------------------------------------------------------------
    // Monitor specific methods
    // -------------------------------------------------------------
    @Override
    public String[] getIntentFilterActions() {
        // Returns the same action used for the fence broadcasts, so a caller's filter built from
        // this array matches them.
        return new String[]{FENCE_RECEIVER_ACTION};
    }

    // -------------------------------------------------------------
    // process procedures
    // -------------------------------------------------------------

    public class FenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TextUtils.equals accepts null, so a broadcast without a key simply fails the
            // FENCE_KEY check below and is only logged.
            String fenceKey = fenceStateUtils.retrieveFenceKey(intent);
            int currentState = fenceStateUtils.retrieveCurrentState(intent);

            String fenceState = "unknown value";

            log.i("Awareness receiver " + fenceKey);

            if (TextUtils.equals(fenceKey, FENCE_KEY)) {
                // Only TRUE reaches the callbacks; FALSE and any other state value are just
                // logged, the latter as "unknown value".
                switch (currentState) {
                    case FenceState.FALSE:
                        fenceState = "false";
                        break;
                    case FenceState.TRUE:
                        fenceState = "true";
                        // If no callbacks are set, the missed trip start is logged, and in
                        // diagnostic mode the exception is also thrown out of onReceive.
                        if (mMonitorCallbacks != null) {
                            mMonitorCallbacks.onMotionDetected(AwarenessMonitor.this, 2);
                        } else {
                            log.e(new TripStartMissedException().toString());
                            if (DsLogManager.INSTANCE.isDiagnosticMode()) {
                                throw new TripStartMissedException();
                            }
                        }
                        break;
                }
                log.i("Fence state: " + fenceState);
            }
        }
    }

    // -------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------

    private void setupFences() {
        AwarenessFence drivingFence =
                DetectedActivityFence.starting(DetectedActivityFence.IN_VEHICLE);
        AwarenessFence vehicleFence =
                DetectedActivityFence.starting(DetectedActivityFence.IN_VEHICLE);
        AwarenessFence pluggingInFence =
                HeadphoneFence.pluggingIn();

        // Both operands are the same IN_VEHICLE starting fence, so the OR is TRUE just when an
        // in-vehicle activity begins.
        AwarenessFence inVehicleFence = AwarenessFence.or(drivingFence, vehicleFence);
        AwarenessFence headphoneFence = AwarenessFence.or(pluggingInFence);

        // updateFences is asynchronous; the listeners below only log the outcome and leave
        // mCommand unchanged on failure.
        Task<Void> voidTask = Awareness.getFenceClient(mContext).updateFences(
                new FenceUpdateRequest.Builder()
                        .addFence(FENCE_KEY, inVehicleFence, mPendingIntent)
                        .build());

        voidTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                log.i("Fence was successfully registered.");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                log.e("Fence could not be registered: " + e.getMessage());
            }
        });
    }

    /**
     * Removes the fence by key alone; the outcome is only logged.
     */
    private void removeFences() {
        Awareness.getFenceClient(mContext).updateFences(new FenceUpdateRequest.Builder()
                .removeFence(FENCE_KEY)
                .build())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        log.i("Fence " + FENCE_KEY + " successfully removed.");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        log.i("Fence " + FENCE_KEY + " could NOT be removed.");
                    }
                });
    }

}
