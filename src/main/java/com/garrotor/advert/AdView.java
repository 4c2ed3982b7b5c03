package com.garrotor.advert;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Banner ad view. The ad network is an outside service that is not rebuilt here: a request with a
 * keyword is answered "no ad returned", one without a keyword is an invalid request. Answers are
 * delivered on the main thread, and held back while the view is paused.
 */
public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adKeyword;
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;
    private AdClickedListener adClickedListener;
    private MRAIDListener mraidListener;
    private OnLeaveApplicationListener onLeaveAppListener;
    private boolean paused;
    private Runnable pendingAnswer;

    public AdView(Context context) {
        super(context);
    }

    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdClickedListener(AdClickedListener adClickedListener) {
        this.adClickedListener = adClickedListener;
    }

    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener) {
        this.onLeaveAppListener = onLeaveAppListener;
    }

    public void requestAd(AdRequest request) {
        cancelAdRequest();
        final boolean valid = !TextUtils.isEmpty(adKeyword) && request != null;
        pendingAnswer = new Runnable() {
            @Override
            public void run() {
                pendingAnswer = null;
                if (adListener == null) {
                    return;
                }
                if (valid) {
                    adListener.onNoAdReturned(new AdResponse(new ArrayList<Ad>()));
                } else {
                    adListener.onAdError(AdError.INVALID_REQUEST);
                }
            }
        };
        if (!paused) {
            handler.post(pendingAnswer);
        }
    }

    public void cancelAdRequest() {
        if (pendingAnswer != null) {
            handler.removeCallbacks(pendingAnswer);
            pendingAnswer = null;
        }
    }

    public void onPause() {
        paused = true;
        if (pendingAnswer != null) {
            handler.removeCallbacks(pendingAnswer);
        }
    }

    public void onResume() {
        paused = false;
        if (pendingAnswer != null) {
            handler.removeCallbacks(pendingAnswer);
            handler.post(pendingAnswer);
        }
    }

    public void setBackgroundTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Ad media never starts playing by itself: the user has to tap it.
     */
    public boolean getMediaPlaybackRequiresUserAction() {
        return true;
    }
}
