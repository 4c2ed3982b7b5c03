// Stand-in for MoPub's CustomEventInterstitial (mopub-sdk-interstitial): an ad service. Base of a
// mediated interstitial adapter, with the listener the adapter reports to.
package com.mopub.mobileads;

public abstract class CustomEventInterstitial {

    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(MoPubErrorCode errorCode);

        void onInterstitialDismissed();

        void onLeaveApplication();
    }
}
