/*
 * Stand-in for the Play services Awareness API (com.google.android.gms:play-services-awareness),
 * which Maven Central does not serve. Only the members that trip detection calls.
 */
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FenceUpdateRequest {
    /** Fences to add, by key, with the intent each one broadcasts its state to. */
    final Map<String, AwarenessFence> additions;
    final Map<String, PendingIntent> intents;
    /** Keys of the fences to remove. */
    final List<String> removals;

    private FenceUpdateRequest(Builder builder) {
        additions = Collections.unmodifiableMap(new LinkedHashMap<>(builder.additions));
        intents = Collections.unmodifiableMap(new LinkedHashMap<>(builder.intents));
        removals = Collections.unmodifiableList(new ArrayList<>(builder.removals));
    }

    public static final class Builder {
        private final Map<String, AwarenessFence> additions = new LinkedHashMap<>();
        private final Map<String, PendingIntent> intents = new LinkedHashMap<>();
        private final List<String> removals = new ArrayList<>();

        public Builder() {
        }

        public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
            additions.put(fenceKey, fence);
            intents.put(fenceKey, pendingIntent);
            return this;
        }

        public Builder removeFence(String fenceKey) {
            removals.add(fenceKey);
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(this);
        }
    }
}
