package com.valsalor.dvsdk.threads;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Told after each viewability check of ViewabilityThread.
 */
public interface ViewabilityThreadCallback {
    void viewabilityCheckFinished(WeakReference<View> adView);
}
