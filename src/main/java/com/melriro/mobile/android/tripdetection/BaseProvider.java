/*
 * Gives Provider implementations a started flag and a public listener slot. start and stop toggle
 * the flag; subclasses that override them must call super to keep isStarted accurate.
 */
package com.melriro.mobile.android.tripdetection;

import android.content.Context;

public abstract class BaseProvider implements Provider {
    protected boolean mIsStarted;
    public ProviderListener mListener;

    // -------------------------------------------------------
    // Provider interface
    // ------------------------------------------------------

    @Override
    public void start(Context context) {
        mIsStarted = true;
    }

    @Override
    public void stop() {
        mIsStarted = false;
    }

    @Override
    public void setProviderListener(ProviderListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }
}
