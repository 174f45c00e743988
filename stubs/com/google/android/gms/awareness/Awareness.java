/*
 * Stand-in for the Play services Awareness API (com.google.android.gms:play-services-awareness),
 * which Maven Central does not serve. Only the members that trip detection calls.
 */
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {
    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient(context);
    }
}
