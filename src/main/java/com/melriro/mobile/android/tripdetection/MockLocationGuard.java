/*
 * Tracks whether the latest location came from a mock provider, and judges locations valid unless
 * mock locations are disallowed. isLocationValid records the location's mock flag, calling
 * onMockLocationChanged only when that flag flips, then answers from the recorded flag and
 * Configuration.ALLOW_MOCK_LOCATION.
 */
package com.melriro.mobile.android.tripdetection;

import android.content.Context;
import android.location.Location;

import androidx.annotation.VisibleForTesting;

class MockLocationGuard {

    private boolean mMockLocationDetected = false;

    public MockLocationGuard() {
    }

    public boolean isLocationValid(Context ctx, Location lastLocation) {
        handleLocation(ctx, lastLocation);
        return isLastLocationValid();
    }

    @VisibleForTesting
    protected void handleLocation(Context ctx, Location lastLocation) {
        // lastLocation must be non-null, since isFromMockProvider is called on it directly.
        boolean isDetected = lastLocation.isFromMockProvider();

        if (isDetected != mMockLocationDetected) {
            // the state of mock location has changed
            onMockLocationChanged(ctx, isDetected);
        }

        mMockLocationDetected = isDetected;
    }

    @VisibleForTesting
    protected boolean isLastLocationValid() {
        // For example, a mock location is invalid when ALLOW_MOCK_LOCATION is false and valid when
        // it is true.
        if (!Configuration.ALLOW_MOCK_LOCATION) {
            return !mMockLocationDetected;
        }

        // return always true if Mock locations are allowed
        return true;
    }

    public void onMockLocationChanged(Context ctx, boolean locationMockStateDetected) {
        if (!Configuration.ALLOW_MOCK_LOCATION) {
        }
    }
}
