/*
 * Adapts an interstitial from the advert SDK to MoPub's custom-event interstitial interface. It
 * turns the SDK's ready, failed, no-ad, close and leave-application callbacks into the matching
 * MoPub listener calls, logging each one. Every forwarding callback checks that the listener is
 * non-null first.
 */
package com.mopub.mobileads;

import com.garrotor.advert.AdError;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;

/**
 * Implementation of interstitial for Verve SDK via mediation through Mopub.
 */
public class VerveInterstitial extends CustomEventInterstitial implements InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener {

    private CustomEventInterstitialListener listener;

    @Override
    public void onAdReady() {
        if (listener != null) {
            Logger.logDebug("MoPub mediation: ad ready");
            // Tells MoPub the interstitial has loaded and can be shown.
            listener.onInterstitialLoaded();
        }
    }

    @Override
    public void onAdFailed(AdError adError) {
        if (listener != null) {
            Logger.logDebug("MoPub mediation: ad failed");
            // Failures are reported as NETWORK_NO_FILL, the same code used when no ad is returned.
            listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onNoAdReturned() {
        if (listener != null) {
            Logger.logDebug("MoPub mediation: No Fill");
            listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onStateChange(MRAIDState mraidState) {

    }

    @Override
    public void onClose(MRAIDState mraidState) {
        // Closing the MRAID ad, in any state, is reported to MoPub as a dismissal.
        if (listener != null) {
            Logger.logDebug("MoPub mediation: interstitial onInterstitialDismissed()");
            listener.onInterstitialDismissed();
        }
    }

    @Override
    public void onLeaveApplication() {
        // Tells MoPub that a click has taken the user out of the app.
        if (listener != null) {
            Logger.logDebug("MoPub mediation: interstitial onLeaveApplication()");
            listener.onLeaveApplication();
        }
    }
}
