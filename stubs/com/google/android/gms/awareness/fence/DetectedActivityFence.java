/*
 * Stand-in for the Play services Awareness API (com.google.android.gms:play-services-awareness),
 * which Maven Central does not serve. Only the members that trip detection calls.
 */
package com.google.android.gms.awareness.fence;

import java.util.Arrays;

public final class DetectedActivityFence {
    /** Same value as DetectedActivity.IN_VEHICLE. */
    public static final int IN_VEHICLE = 0;

    private DetectedActivityFence() {
    }

    /** A fence that is TRUE when the user starts one of the activity types. */
    public static AwarenessFence starting(int... activityTypes) {
        return new AwarenessFence("starting " + Arrays.toString(activityTypes)) {
        };
    }
}
