/*
 * Callback that receives a Result, which carries either a value or a throwable.
 */
package com.melriro.mobile.android.common;

public interface ResultCallback<T> {
    void execute(Result<T> result);
}
