/*
 * Shows an AppLovin MAX banner in the activity's ad holder, after first asking the Amazon DTB SDK
 * for a 320x50 bid. adViewLoadAppLovin posts a runnable to the handler that calls removeView to
 * tear down any previous banner. It then builds a new MaxAdView and a touch interceptor, adds both
 * with the label and close button, and calls doDTBABehaviour. Either Amazon outcome goes through
 * AmazonSDKCallback to doDefaultBehaviour, which attaches the response or the error to the view
 * and calls loadAd. adListener forwards each load result to the plugin listener. removeView,
 * onDestroy, setVisible and isInitialized all work on the shared appLovinView and
 * adClickInterceptor fields.
 */
package com.galvibex.advertisements;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.galvibex.R;
import com.galvibex.net.api.AnalyticsHelper;
import com.solronex.helper.UCLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AppLovin implementation of BaseAdPlugin
 * <p/>
 */
public class AppLovinPlugin extends BaseAdPlugin {
    private static final String TAG = "admarvel_plugin";
    private WatchDog watchDog;
    /**
     * AppLovin view
     */
    MaxAdView appLovinView = null;
    /**
     * Click Interceptor View
     */
    private View adClickInterceptor;

    /**
     * Constructor
     *
     * @param context  Context (an Activity)
     * @param params   Ad Params Object (Optional)
     * @param mHandler Main Thread Message Handler
     */
    public AppLovinPlugin(final Context context, final AdParams params, final Handler mHandler) {
        super(context, params, mHandler);
    }

    /**
     * These keys are read from the targeting map in doDefaultBehaviour.
     */
    public static final String TARGET_PARAM_KEY_USER_NAME = "USER_NAME";
    public static final String TARGET_PARAM_KEY_APP_VERSION = "APP_VERSION";

    private void doDTBABehaviour(final AmazonSDKCallback callback) {

        DTBAdRequest adRequest = new DTBAdRequest();
        // The request asks only for a 320x50 banner slot.
        adRequest.setSizes(new DTBAdSize(320, 50, "YOUR_AMAZON_SLOT_UUID"));
// Make the ad request
        adRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Log.e("APP", "Failed to load the ad" + adError.getMessage());
                if (callback != null) {
                    callback.onRequestError(adError);
                }
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {

                if (callback != null) {
                    // On success the response object is passed on, so it can be attached to the
                    // MAX view.
                    callback.onRequestCompleted(dtbAdResponse.getMoPubKeywords(), dtbAdResponse);
                }
            }
        });
    }


    /**
     * Does nothing when appLovinView is not set.
     */
    private void doDefaultBehaviour(final String mopubKeyword, DTBAdResponse dtbAdResponse,AdError adError) {
        // The Amazon callback can arrive after removeView has cleared the view. No load happens in
        // that case.
        if (appLovinView == null) {
            return;
        }

        HashMap<String, Object> targetParams = params != null ? params.getAdvertismentTargetParams() : null;
        if (targetParams == null) {
            targetParams = new HashMap<String, Object>();
        }

        targetParams.put("MOPUB",1);

        Log.i(TAG, "send_request");
        Map targetParams1 = new ConcurrentHashMap();

        // This second put replaces the 1 stored above, so "MOPUB" ends up holding Boolean true.
        targetParams.put("MOPUB", true);

        // ConcurrentHashMap rejects null values, so only entries with non-null values are copied.
        if (targetParams != null && !targetParams.isEmpty()) {
            for (Map.Entry entry : targetParams.entrySet()) {
                if (entry != null && entry.getValue() != null) {
                    targetParams1.put(entry.getKey(), entry.getValue());
                }
            }
        }

        Map params = new HashMap();
        params.put("OMW_TargetParams", targetParams1);

        if (targetParams != null && !targetParams.isEmpty()) {
            for (Map.Entry entry : targetParams.entrySet()) {
                if (entry != null && entry.getValue() != null) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Exactly one of these is non-null from the callbacks. A response takes precedence, and
        // the error is attached only when there is no response.
        if (dtbAdResponse != null) {
            appLovinView.setLocalExtraParameter("amazon_ad_response",dtbAdResponse);
        }else if (adError != null){
            appLovinView.setLocalExtraParameter("amazon_ad_response",adError);
        }

        // Values under these keys must be Strings, or the casts throw ClassCastException.
        String appVersion = (String) targetParams.get(TARGET_PARAM_KEY_APP_VERSION);
        String userName = (String) targetParams.get(TARGET_PARAM_KEY_USER_NAME);
        StringBuilder targetPamaratersBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(appVersion)) {
            targetPamaratersBuilder.append(TARGET_PARAM_KEY_APP_VERSION.toLowerCase()).append(":").append(appVersion)
                    .append(",");
        }

        if (!TextUtils.isEmpty(userName)) {
            targetPamaratersBuilder.append(TARGET_PARAM_KEY_USER_NAME.toLowerCase()).append(":").append(userName)
                    .append(",");
        }
        // Example: appVersion "5.1" and userName "u1" build "app_version:5.1,user_name:u1,". The
        // code below cuts at the last comma, which gives "app_version:5.1,user_name:u1".
        String keywords = targetPamaratersBuilder.toString();
        if (!keywords.isEmpty()) {
            String keywords2 = targetPamaratersBuilder.toString();
            if (keywords2.lastIndexOf(",") != -1) {
                keywords = keywords.substring(0, keywords2.lastIndexOf(","));
            }
        }

        // The load starts only after the Amazon extra parameter has been set on the view.
        appLovinView.loadAd();
    }

    /**
     * Initializes AppLovin Ad View
     *
     * @param display Physical Display instance
     */
    public void adViewLoadAppLovin(final Display display, final Activity activity) {
        Log.i(TAG, "request_new_banner");
        // All view work runs on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The previous banner, its interceptor and its label are cleared first, so
                // repeated calls do not stack views in the holder.
                removeView();
                final FrameLayout layout = (FrameLayout) ((Activity) context).findViewById(R.id.adholder);
                Log.i(TAG, "init_view");
                if (adPluginListener != null) {
                    adPluginListener.removeView(layout);
                }
                try {
                    // If construction throws, the catch below only logs it, and appLovinView stays
                    // null after removeView cleared it.
                    appLovinView = new MaxAdView("YOUR_APPLOVIN_AD_UNIT_ID", activity);
                    appLovinView.setVisibility(View.GONE);
                    adClickInterceptor = new View(context);
                    adClickInterceptor.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (adPluginListener != null)
                                adPluginListener.onAdClicked(true);
                            return false;
                        }
                    });

                    // Every view built here shares the single adListener field.
                    appLovinView.setListener(adListener);


                } catch (Exception e) {
                    Log.e("admarvel_plugin", "error: ", e);
                }
                if (layout != null) {
                    FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // The interceptor is added after the ad view, so it lies on top. Its onTouch
                    // returns false, so the touch still reaches the banner.
                    layout.addView(appLovinView, adParams);
                    FrameLayout.LayoutParams adParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layout.addView(adClickInterceptor, adParams2);
                    showLabel("AppLovin");
                    adCloseButton(layout);
                    layout.invalidate();

                }
                Log.i(TAG, "add_view, >" + layout);
                // The Amazon request starts only once the view is in the layout. Its callback is
                // what triggers loadAd.
                doDTBABehaviour(new AmazonSDKCallback() {
                    @Override
                    public void onRequestCompleted(String keywords, DTBAdResponse response) {
                        doDefaultBehaviour(keywords,response,null);
                    }

                    @Override
                    public void onRequestError(AdError adError) {
                        doDefaultBehaviour("",null,adError);
                    }
                });

            }
        });


    }

    /**
     * Only load results and expand or collapse events are acted on. The other callbacks do
     * nothing.
     */
    private final MaxAdViewAdListener adListener = new MaxAdViewAdListener() {
        @Override
        public void onAdDisplayed(MaxAd maxAd) {

        }

        @Override
        public void onAdHidden(MaxAd maxAd) {

        }

        @Override
        public void onAdClicked(MaxAd maxAd) {

        }

        @Override
        public void onAdLoadFailed(String adUnitIdentifier, MaxError error) {
            UCLogger.i(TAG, "Failed to receive ad: " + error.toString());
            if (adPluginListener != null) {
                // Passing true marks the load as failed for the listener.
                adPluginListener.onLastCallBackFailed(AppLovinPlugin.this, true);
            }
            AnalyticsHelper.trackEvent("advertisement", "applovin:FailedToReceive");

        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            UCLogger.i(TAG, "Ad received, >" + adPluginListener);
            if (adPluginListener != null) {
                // Passing false reports a successful load.
                adPluginListener.onLastCallBackFailed(AppLovinPlugin.this, false);
            }
            AnalyticsHelper.trackEvent("advertisement", "Ad received");

        }

        @Override
        public void onAdExpanded(MaxAd maxAd) {
            UCLogger.e("admarvel", "onExpand");
            AnalyticsHelper.trackEvent("advertisement", "applovin" + ":onExpand");
        }

        @Override
        public void onAdCollapsed(MaxAd maxAd) {
            UCLogger.e("admarvel", "onClose");
            AnalyticsHelper.trackEvent("advertisement", "applovin" + ":onClose");
        }
    };

    /**
     * Carries the Amazon outcome into doDefaultBehaviour: keywords and response on success, or the
     * error on failure.
     */
    private interface AmazonSDKCallback {
        void onRequestCompleted(String keywords, DTBAdResponse test);

        void onRequestError(AdError adError);
    }

    @Override
    public void onDestroy() {

        if (appLovinView != null) {
            // The field stays set after destroy, so isInitialized still returns true. removeView
            // is the call that clears it.
            appLovinView.destroy();
        }
    }

    @Override
    public boolean isInitialized() {
        return appLovinView != null;
    }

    @Override
    void setVisible(boolean visible) {
        super.setVisible(visible);
        // Unlike the AdMob plugin, visibility changes here do not pause or resume the view.
        if (appLovinView != null) {
            appLovinView.setVisibility(visible ? View.VISIBLE : View.GONE);
            appLovinView.invalidate();
        }
    }

    public void removeView() {
        FrameLayout layout = (FrameLayout) ((Activity) context).findViewById(R.id.adholder);
        // The view is removed and destroyed only when the holder is found.
        if (appLovinView != null && layout != null) {
            layout.removeView(appLovinView);
            appLovinView.destroy();
        }
        if (adClickInterceptor != null && layout != null) {
            layout.removeView(adClickInterceptor);
        }
        // The field is cleared whether or not the holder was found, so isInitialized returns false
        // afterwards.
        appLovinView = null;
        super.onDismiss();
    }

    private class WatchDog {


        private AppLovinPlugin adMarvelPlugin;
    }
}
