/*
 * Adapts a banner from the advert SDK to MoPub's custom-event banner interface. It forwards
 * activity resume and pause to the ad view. It turns the SDK's load, error, no-ad and
 * leave-application callbacks into the matching MoPub listener calls, and logs each one. Every
 * callback checks for null before it uses the view or the listener.
 */
package com.mopub.mobileads;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdView;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.mediation.VerveActivityListener;

/**
 * Implementation of banner for Verve SDK via mediation through Mopub.
 */
public class VerveBanner extends CustomEventBanner implements AdListener, OnLeaveApplicationListener, VerveActivityListener {

    private AdView adView;
    private CustomEventBannerListener listener;

    @Override
    public void onResume() {
        // Pause and resume reach the ad view only once it exists.
        if (adView != null) adView.onResume();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.onPause();
    }

    @Override
    public void onAdLoaded(AdResponse adResponse) {
        // A load is reported only when there is also a view to hand to MoPub.
        if (listener != null && adView != null) {
            Logger.logDebug("MoPub mediation: ad loaded");
            listener.onBannerLoaded(adView);
        }
    }

    @Override
    public void onAdError(AdError adError) {
        if (listener != null) {
            Logger.logDebug("MoPub mediation: ad error");
            // Every SDK error is reported as NETWORK_INVALID_STATE, whatever its cause.
            listener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }

    @Override
    public void onNoAdReturned(AdResponse adResponse) {
        if (listener != null) {
            Logger.logDebug("MoPub mediation: no ad returned");
            // An empty response is reported to MoPub as no fill.
            listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdPageFinished() {

    }

    @Override
    public void onLeaveApplication() {
        if (listener != null) {
            Logger.logDebug("MoPub mediation: banner - onLeaveApplication()");
            // Tells MoPub that a click has taken the user out of the app.
            listener.onLeaveApplication();
        }
    }
}
