// Stand-in for the AdMarvel SDK's AdMarvelView (no release is served): an ad service, not rebuilt.
// Shows nothing; each ad request is reported to the listener as requested and then as failed
// with NO_AD_FOUND. A request made while the previous one is still open fails with
// AD_REQUEST_IN_PROCESS_EXCEPTION.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    public interface AdMarvelViewListener {
        void onRequestAd(AdMarvelView view);

        void onReceiveAd(AdMarvelView view);

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onClickAd(AdMarvelView view, String clickURL);

        void onExpand(AdMarvelView view);

        void onClose(AdMarvelView view);
    }

    private static final int ERROR_NO_AD_FOUND = 204;
    private static final int ERROR_REQUEST_IN_PROCESS = 205;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdMarvelViewListener listener;
    private boolean enableClickRedirect;
    private boolean disableAnimation;
    private boolean requestInProcess;

    public AdMarvelView(Context context) {
        super(context);
    }

    public void setEnableClickRedirect(boolean enableClickRedirect) {
        this.enableClickRedirect = enableClickRedirect;
    }

    public void setDisableAnimation(boolean disableAnimation) {
        this.disableAnimation = disableAnimation;
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
        if (listener == null) {
            return;
        }
        if (requestInProcess) {
            listener.onFailedToReceiveAd(this, ERROR_REQUEST_IN_PROCESS, AdMarvelUtils.ErrorReason.AD_REQUEST_IN_PROCESS_EXCEPTION);
            return;
        }
        requestInProcess = true;
        listener.onRequestAd(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestInProcess = false;
                if (listener != null) {
                    listener.onFailedToReceiveAd(AdMarvelView.this, ERROR_NO_AD_FOUND, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }
}
