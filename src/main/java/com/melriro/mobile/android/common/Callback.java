/*
 * Single-method callback that hands one value to its receiver, such as a trip date or trip bytes.
 */
package com.melriro.mobile.android.common;

public interface Callback<T> {
    void execute(T value);
}
