package com.valsalor.dvsdk.managers;

import android.view.View;

/**
 * Result of one viewability check: the visible part of the view, from 0 to 1.
 */
public interface ViewabilityManagerCallback {
    void viewabilityCheckFinished(View analyzedView, float viewability);
}
