package com.garrotor.advert.mediation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

/**
 * Adapts a Verve InterstitialAd to a Google mediation custom interstitial event. Unlike the
 * banner, the context is neither validated nor cast.
 */
public class VerveCustomEventInterstitial extends MediationEventBase implements CustomEventInterstitial, InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener {

    private InterstitialAd interstitialAd;
    private CustomEventInterstitialListener mediationListener;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle extras) {
        if (extras != null) {
            // The Bundle's class loader must see DFPExtras for getParcelable to unmarshal it.
            extras.setClassLoader(DFPExtras.class.getClassLoader());
            DFPExtras dfpExtras = extras.getParcelable("Verve Ad Network");
            // check required parameters
            try {
                validateExtras(dfpExtras);
            } catch (IllegalArgumentException ex) {
                Log.e("Verve ads", ex.getMessage());
                throw ex;
            }
            if (dfpExtras == null) {
                // Null extras that pass validation end the request without any listener callback.
                return;
            }

            if (TextUtils.isEmpty(serverParameter)) {
                Log.w("Verve ads", "VerveCustomEventInterstitial - Server parameter is empty, using partner keyword from DfpExtras.");

                serverParameter = Utils.getDfpPartnerKeyword(context, "VerveCustomEventInterstitial", dfpExtras);

                if (TextUtils.isEmpty(serverParameter)) {
                    // With no keyword from either source, the request is reported as failed.
                    listener.onAdFailedToLoad(0);
                    return;
                }
            }

            FullscreenAdSize size;
            // The ad size depends only on whether the device is a tablet.
            if (Utils.isTablet(context)) {
                size = FullscreenAdSize.TABLET;
            } else {
                size = FullscreenAdSize.PHONE;
            }

            // init fields and assign listeners
            mediationListener = listener;

            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdKeyword(serverParameter);
            interstitialAd.setInterstitialAdSize(size);
            interstitialAd.setInterstitialAdListener(this);
            interstitialAd.setMraidListener(this);
            interstitialAd.setOnLeaveAppListener(this);
            // make request
            interstitialAd.requestAd(dfpExtras.createAdRequest());
        } else {
            // Missing extras are only logged. The mediation listener is never set, so no callback
            // follows.
            Log.e("Verve ads", "Bundle is null!");
        }
    }

    @Override
    public void showInterstitial() {
        // Called before the ad is ready, this displays nothing and reports nothing.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();
            if (mediationListener != null) {
                Logger.logDebug("Google mediation: interstitial onPresentScreen()");
                // Reported only after display() has been called.
                mediationListener.onAdOpened();
            }
        }
    }

    public void destroy() {
        Logger.logDebug("Google mediation: destroy interstitial ad");

        // cleanup partner ad view
        if (interstitialAd != null) {
            // cleanUp runs before the reference is dropped.
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        // cleanup internal references
        mediationListener = null;
    }

    //---------------------------- Partner AdListener's callbacks ---------------------------------

    @Override
    public void onAdReady() {
        if (mediationListener != null) {
            mediationListener.onAdLoaded();
        }
    }

    @Override
    public void onAdFailed(AdError error) {
        if (mediationListener != null) {
            mediationListener.onAdFailedToLoad(Utils.getDfpError(error));
        }
    }

    @Override
    public void onNoAdReturned() {
        if (mediationListener != null) {
            mediationListener.onAdFailedToLoad(com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    //---------------------------- Partner MRAIDListener's callbacks -------------------------------

    @Override
    public void onStateChange(MRAIDState state) {
    }

    @Override
    public void onClose(MRAIDState state) {
        if (mediationListener != null) {
            Logger.logDebug("Google mediation: interstitial onDismissScreen()");
            // The listener is notified before destroy() clears it. After close this instance holds
            // no ad, so a new request is needed before showing again.
            mediationListener.onAdClosed();
        }

        destroy();
    }

    //---------------------- - Partner OnLeaveApplicationListener's callbacks ---------------------

    @Override
    public void onLeaveApplication() {
        if (mediationListener != null) {
            Logger.logDebug("Google mediation: interstitial onLeaveApplication()");
            mediationListener.onAdLeftApplication();
        }
    }

    //--- reaction on lifecycle of the presenting activity ----------------------------------------

    @Override
    public void onDestroy() {
        destroy();
    }

    @Override
    public void onPause() {
        Logger.logDebug("Google mediation: interstitial onPause()");
    }

    @Override
    public void onResume() {
        Logger.logDebug("Google mediation: interstitial onResume()");
    }
}
