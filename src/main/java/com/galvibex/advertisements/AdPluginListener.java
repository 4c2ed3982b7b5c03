/*
 * Callbacks an ad plugin uses to report load results, clicks and update requests to its
 * controller.
 */
package com.galvibex.advertisements;

import android.widget.FrameLayout;

public interface AdPluginListener {
    public void onAdUpdateTask();
    public void onFail(BaseAdPlugin adPlugin);
    public void onSuccess(BaseAdPlugin adPlugin);
    public  void removeView(FrameLayout view);
    public void onLastCallBackFailed(BaseAdPlugin adPlugin, Boolean isFail);

    public void onAdClicked(Boolean isClicked);
}
