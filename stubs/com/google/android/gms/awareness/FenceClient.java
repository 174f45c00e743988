/*
 * Stand-in for the Play services Awareness API (com.google.android.gms:play-services-awareness),
 * which Maven Central does not serve. Only the members that trip detection calls.
 */
package com.google.android.gms.awareness;

import android.content.Context;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FenceClient {
    private final Context context;

    FenceClient(Context context) {
        this.context = context;
    }

    /** Without the Awareness API no fence can be registered or removed: the task fails. */
    public Task<Void> updateFences(FenceUpdateRequest request) {
        // The request is ignored here, whereas Play services' FenceClient applies its additions
        // and removals.
        return Tasks.forException(new UnsupportedOperationException(
                "Awareness API not available: fence update of " + context.getPackageName() + " not applied"));
    }
}
