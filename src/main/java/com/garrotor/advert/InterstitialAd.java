package com.garrotor.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

/**
 * Full-screen ad. The ad network is an outside service that is not rebuilt here: a request with a
 * keyword is answered "no ad returned", one without a keyword fails as an invalid request, so no
 * ad is ever ready to display.
 */
public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private String adKeyword;
    private FullscreenAdSize size = FullscreenAdSize.PHONE;
    private InterstitialAdListener listener;
    private MRAIDListener mraidListener;
    private OnLeaveApplicationListener onLeaveAppListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    public void setInterstitialAdSize(FullscreenAdSize size) {
        this.size = size;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener) {
        this.onLeaveAppListener = onLeaveAppListener;
    }

    public void requestAd(final AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adKeyword) || request == null) {
                    listener.onAdFailed(AdError.INVALID_REQUEST);
                } else {
                    listener.onNoAdReturned();
                }
            }
        });
    }

    /**
     * No ad is ever loaded (see the class comment).
     */
    public boolean isAdReady() {
        return false;
    }

    /**
     * Shows the ready ad. No ad is ever ready here, so this only logs.
     */
    public void display() {
        Logger.logWarning("InterstitialAd - display() called, but no ad is ready");
    }

    public void cleanUp() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        mraidListener = null;
        onLeaveAppListener = null;
    }
}
