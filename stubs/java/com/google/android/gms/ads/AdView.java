// Stand-in for Google Mobile Ads' AdView (play-services-ads): an ad service, not rebuilt. Shows
// nothing; every load is answered on the main thread with "no fill" (error code 3).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill for " + adUnitId + " " + adSize));
                }
            }
        });
    }

    public void pause() {
        // no ad is shown, so nothing runs that could be paused
    }

    public void resume() {
        // no ad is shown, so nothing runs that could be resumed
    }

    public void destroy() {
        // no ad is shown, so nothing holds resources that could be released
    }
}
