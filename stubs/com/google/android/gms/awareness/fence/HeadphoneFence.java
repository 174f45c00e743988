/*
 * Stand-in for the Play services Awareness API (com.google.android.gms:play-services-awareness),
 * which Maven Central does not serve. Only the members that trip detection calls.
 */
package com.google.android.gms.awareness.fence;

public final class HeadphoneFence {
    private HeadphoneFence() {
    }

    /** A fence that is TRUE when headphones are plugged in. */
    public static AwarenessFence pluggingIn() {
        return new AwarenessFence("pluggingIn") {
        };
    }
}
