/*
 * Stand-in for the Play services Awareness API (com.google.android.gms:play-services-awareness),
 * which Maven Central does not serve. Only the members that trip detection calls.
 */
package com.google.android.gms.awareness.fence;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AwarenessFence {
    /** What the fence watches, e.g. "or", "starting [0]" or "pluggingIn". */
    final String condition;
    /** The fences this one combines (empty for a simple fence). */
    final List<AwarenessFence> parts;

    AwarenessFence(String condition, AwarenessFence... parts) {
        this.condition = condition;
        this.parts = Collections.unmodifiableList(Arrays.asList(parts));
    }

    public static AwarenessFence or(AwarenessFence... fences) {
        return new AwarenessFence("or", fences) {
        };
    }
}
