package com.valsalor.dvsdk.managers;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.valsalor.dvsdk.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Reads the view's visible part on the main thread (views belong to it) and reports it to the
 * callback there. A view of an inactive activity counts as not visible.
 */
class ViewabilityManagerImpl implements ViewabilityManager {

    private final ViewUtils viewUtils;

    ViewabilityManagerImpl(ViewUtils viewUtils) {
        this.viewUtils = viewUtils;
    }

    @Override
    public void startViewabilityCheck(final WeakReference<View> view, final boolean isActivityActive, final ViewabilityManagerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View analyzedView = view.get();
                if (analyzedView == null) {
                    return;
                }
                float viewability = isActivityActive ? viewUtils.getVisibleFraction(analyzedView) : 0;
                callback.viewabilityCheckFinished(analyzedView, viewability);
            }
        });
    }
}
