package com.garrotor.advert.mediation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

/**
 * Adapts a Verve AdView to a Google mediation custom banner event. The context passed in must also
 * implement VerveAdHandler, which forwards the activity's onResume, onPause and onDestroy here.
 */
public class VerveCustomEventBanner extends MediationEventBase implements CustomEventBanner, AdClickedListener, AdListener, MRAIDListener, OnLeaveApplicationListener , VerveActivityListener {
    private AdView adView;
    private CustomEventBannerListener mediationListener;
    private VerveAdHandler adHandler;
    private boolean                 clickReportArmed = true;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener,
                                String serverParameter, com.google.android.gms.ads.AdSize size,
                                MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
        // The Bundle's class loader must see DFPExtras for getParcelable to unmarshal it.
        customEventExtra.setClassLoader(DFPExtras.class.getClassLoader());
        DFPExtras dfpExtras = customEventExtra.getParcelable("Verve Ad Network");
        // check required context and DFP-extras parameters
        try {
            validateActivity(context);
            validateExtras(dfpExtras);
        } catch (IllegalArgumentException ex) {
            Log.e("Verve ads", ex.getMessage());
            // Logged and then reported to the listener, so an invalid context or invalid extras
            // fail the load.
            listener.onAdFailedToLoad(0);
            return;
        }

        // check context, DFP parameters and size
        if (dfpExtras == null) {
            return;
        }

        if (TextUtils.isEmpty(serverParameter)) {
            Log.w("Verve ads", "VerveCustomEventBanner - Server parameter is empty, using partner keyword from DfpExtras.");

            serverParameter = Utils.getDfpPartnerKeyword(context, "VerveCustomEventBanner", dfpExtras);

            if (TextUtils.isEmpty(serverParameter)) {
                // With no keyword from either source, the request is reported as failed.
                listener.onAdFailedToLoad(0);
                return;
            }
        }

        // convert DFP size to the Verve AdSize
        AdSize verveSize;
        // Sizes match only when the values returned by both getWidth() and getHeight() are equal.
        if (sizeMatches(size, com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE)) {
            verveSize = AdSize.MEDIUM_RECTANGLE;
        }
        else if (sizeMatches(size, com.google.android.gms.ads.AdSize.LEADERBOARD)) {
            verveSize = AdSize.TABLET_BANNER;
        }
        else if (sizeMatches(size, com.google.android.gms.ads.AdSize.BANNER)) {
            verveSize = AdSize.BANNER;
        }
        else {
            Logger.logDebug("Google mediation: banner - not supported size " + size.toString());
            // An unsupported size is reported before any field is set, so there is nothing to
            // clean up.
            listener.onAdFailedToLoad(0);
            return;
        }

        // init fields and assign listeners
        mediationListener = listener;
        // This cast throws ClassCastException unless the context implements VerveAdHandler.
        adHandler = (VerveAdHandler)context;
        adHandler.setVerveActivityListener(this);

        adView = new AdView(context);
        adView.setAdKeyword(serverParameter);
        adView.setAdSize(verveSize);
        adView.setAdListener(this);
        adView.setAdClickedListener(this);
        adView.setMraidListener(this);
        adView.setOnLeaveAppListener(this);
        // make request
        adView.requestAd(dfpExtras.createAdRequest());
    }

    private boolean sizeMatches(com.google.android.gms.ads.AdSize size1, com.google.android.gms.ads.AdSize size2) {
        return size1.getWidth() == size2.getWidth() && size1.getHeight() == size2.getHeight();
    }

    //--- reaction on lifecycle of the presenting activity ----------------------------------------

    @Override
    public void onResume() {
        if (adView != null) {
            adView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.onPause();
        }
    }

    public void destroy() {
        Logger.logDebug("Google mediation: destroy banner");

        // cleanup partner ad view
        if (adView != null) {
            adView.cancelAdRequest();
            // The listener is removed so the cancelled request cannot call back into this banner.
            adView.setAdListener(null);
            adView = null;
        }

        // cleanup internal listeners and references
        if (adHandler != null) {
            // Unregistering ends lifecycle forwarding from the activity to this instance.
            adHandler.setVerveActivityListener(null);
            adHandler = null;
        }

        mediationListener = null;
    }

    //---------------------------- Partner AdListener's callbacks ---------------------------------

    @Override
    public void onAdError(AdError error) {
        // adView is null after destroy, so late results are dropped here and in the other ad
        // callbacks.
        if (mediationListener != null && adView != null) {
            mediationListener.onAdFailedToLoad(Utils.getDfpError(error));
        }
    }

    @Override
    public void onNoAdReturned(AdResponse response) {
        if (mediationListener != null && adView != null) {
            mediationListener.onAdFailedToLoad(com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onAdLoaded(AdResponse response) {
        if (mediationListener != null && adView != null) {
            mediationListener.onAdLoaded(adView);
        }
    }

    @Override
    public void onAdPageFinished() {}

    @Override
    public boolean onAdClicked(Ad advertisement, Uri navigationUri) {
        reportClick();
        return false;
    }

    private void reportClick() {
        if (mediationListener != null) {
            Logger.logDebug("Google mediation: report banner click");
            mediationListener.onAdClicked();
        }
    }

    //---------------------------- Partner MRAIDListener's callbacks -------------------------------

    @Override
    public void onStateChange(MRAIDState state) {
        // this code needed for enabling rearming click report
        // for second click on the ad
        if (clickReportArmed && state != MRAIDState.DEFAULT && state != MRAIDState.LOADING) {
            // Any state other than DEFAULT or LOADING counts as one click. It is reported once,
            // until the ad returns to DEFAULT or LOADING.
            reportClick();
            // ok, click report is disarmed, click on partner ad will not be reported again
            clickReportArmed = false;
        }
        else if (!clickReportArmed && (state == MRAIDState.DEFAULT || state == MRAIDState.LOADING)) {
            // enable next click report
            clickReportArmed = true;
        }
    }

    @Override
    public void onClose(MRAIDState state) {}


    //---------------------- - Partner OnLeaveApplicationListener's callbacks ---------------------

    @Override
    public void onLeaveApplication() {
        if (mediationListener!= null) {
            Logger.logDebug("Google mediation: banner - onLeaveApplication()");
            mediationListener.onAdLeftApplication();
        }
    }
}
