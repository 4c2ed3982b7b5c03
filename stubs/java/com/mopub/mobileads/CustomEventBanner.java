// Stand-in for MoPub's CustomEventBanner (mopub-sdk-banner): an ad service. Base of a mediated
// banner adapter, with the listener the adapter reports to.
package com.mopub.mobileads;

import android.view.View;

public abstract class CustomEventBanner {

    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onLeaveApplication();
    }
}
