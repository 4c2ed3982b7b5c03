package com.valsalor.dvsdk.managers;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Measures how much of an ad view is visible.
 */
public interface ViewabilityManager {
    void startViewabilityCheck(WeakReference<View> view, boolean isActivityActive, ViewabilityManagerCallback callback);
}
