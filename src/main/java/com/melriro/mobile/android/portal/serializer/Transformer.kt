package com.melriro.mobile.android.portal.serializer

/**
 * Interface to define property transformations.
 */
public interface Transformer {
    /**
     * Transforms the value from JSON.
     */
    public fun transformFromJSON(value: Any?): Any?

    /**
     * Transforms the value to JSON.
     */
    public fun transformToJSON(value: Any?): Any?
}
