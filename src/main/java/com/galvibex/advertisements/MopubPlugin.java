/*
 * Shows a MoPub banner inside the activity's adholder frame, with an Amazon bid fetched first to
 * add keywords to the MoPub request. The constructor sets MoPub consent from the app's
 * data-collection preference and builds one banner listener that reports load results to
 * adPluginListener and analytics. adViewLoadMopub posts to the handler; there it tears down any
 * earlier banner, builds a new MoPubView plus a touch interceptor, and adds both to the layout.
 * After that it runs the Amazon request, whose keywords (or null) go to doDefaultBehaviour, which
 * sets extras and keywords and calls loadAd. removeView, onDestroy and setVisible all act on the
 * current mopubView.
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
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.net.api.AnalyticsHelper;
import com.solronex.helper.UCLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MopubPlugin extends BaseAdPlugin {
    private static final String TAG = "admarvel_plugin";
    public static final String TARGET_PARAM_KEY_USER_NAME = "USER_NAME";
    public static final String TARGET_PARAM_KEY_APP_VERSION = "APP_VERSION";
    /**
     * Non-null between a load and removeView; isInitialized reports exactly this.
     */
    MoPubView mopubView = null;
    private View adClickInterceptor;
    /**
     * Built once in the constructor and attached to every new MoPubView, so results from each
     * banner go through the same callbacks.
     */
    private final MoPubView.BannerAdListener adListener;
    private WatchDog watchDog;

    public MopubPlugin(Context context, final AdParams params, final Handler handler) {
        super(context, params, handler);


        // Consent follows the preference each time a plugin is constructed, so a changed setting
        // takes effect on the next plugin instance.
        if(MoPub.getPersonalInformationManager() != null){
            boolean isAllowedDataCollection =UberSocialApplication.getApp().getPrefs().getDataCollectionEnabled();
            if(isAllowedDataCollection){
                MoPub.getPersonalInformationManager().grantConsent();
            } else {
                MoPub.getPersonalInformationManager().revokeConsent();
            }
        }


        adListener = new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                UCLogger.i(TAG, "Ad received, >"+adPluginListener);
                if (adPluginListener != null) {
                    // The false flag tells the listener the last callback succeeded;
                    // onBannerFailed passes true for the opposite case.
                    adPluginListener.onLastCallBackFailed(MopubPlugin.this, false);
                }
                AnalyticsHelper.trackEvent("advertisement", "Ad received");
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                UCLogger.i(TAG, "Failed to receive ad: " + errorCode.toString());
                if (adPluginListener != null) {
                    adPluginListener.onLastCallBackFailed(MopubPlugin.this, true);
                }

                AnalyticsHelper.trackEvent("advertisement", "admarvel:FailedToReceive");
            }

            @Override
            public void onBannerClicked(MoPubView banner) {

            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
                UCLogger.e("admarvel", "onExpand");
                AnalyticsHelper.trackEvent("advertisement", "admarvel:onExpand");
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
                UCLogger.e("admarvel", "onClose");
                AnalyticsHelper.trackEvent("advertisement", "admarvel:onClose");
            }
        };
    }


    public void adViewLoadMopub(final Display display, final Activity activity) {

        Log.i(TAG, "request_new_banner");

        // All view work runs on the handler's thread, and removeView runs first so only one banner
        // and interceptor sit in adholder at a time.
        handler.post(new Runnable() {
            @Override
            public void run() {

                removeView();
                // Requires context to be an Activity; any other Context makes this cast throw.
                FrameLayout layout = (FrameLayout) ((Activity) context).findViewById(R.id.adholder);
                Log.i(TAG, "init_view");
                if (adPluginListener != null) {
                    adPluginListener.removeView(layout);

                }
                try {
                    mopubView = new MoPubView(activity);
                    mopubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
                    // The banner starts hidden and only appears once setVisible(true) is called.
                    mopubView.setVisibility(View.GONE);
                    mopubView.setTesting(false);

                    adClickInterceptor = new View(context);
                    adClickInterceptor.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (adPluginListener != null) {
                                adPluginListener.onAdClicked(true);
                            }
                            // pass-through, we are using custom view here to be able to catch this event but also let admarvel view catch it to
                            return false;
                        }
                    });

                    mopubView.setBannerAdListener(adListener);

                } catch (Exception e) {
                    Log.e(TAG, "error: ", e);
                }

                if (layout != null) {
                    layout.addView(mopubView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    // Added after the banner, so the interceptor lies above it and sees touches
                    // first; its listener returns false so the touch still reaches the banner.
                    layout.addView(adClickInterceptor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                    showLabel("Mopub");
                    adCloseButton(layout);
                    layout.invalidate();

                }
                Log.i(TAG, "add_view, >"+layout);

                // fetch Amazon bid keywords first, then load the MoPub banner with them
                doDTBABehaviour(keywords -> {
                    // keywords is null when the Amazon request failed, and the MoPub banner is
                    // still loaded in that case.
                    doDefaultBehaviour(keywords);
                });


            }
        });
    }



    private void doDefaultBehaviour(String keywords) {

        // With no params or no target map, a fresh empty map is used, so later steps never see a
        // null map.
        final HashMap<String, Object> advertismentTargetParams = params!=null ? params.getAdvertismentTargetParams() : null;

        HashMap<String, Object> tempTargetParams = advertismentTargetParams != null ? advertismentTargetParams : new HashMap<>();

        // The MOPUB entry goes into whichever map was chosen above; the put below replaces the 1
        // with true.
        tempTargetParams.put("MOPUB", 1);

        Log.i(TAG, "send_request");
        // copy only the non-null target params into a separate map
        final Map<String, Object> targetParams = new ConcurrentHashMap<>();

        if (tempTargetParams != null) {
            tempTargetParams.put("MOPUB", true);
            if (tempTargetParams != null && !tempTargetParams.isEmpty()) {
                Set<Map.Entry<String, Object>> set = tempTargetParams.entrySet();
                Iterator<Map.Entry<String, Object>> iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    // Null values are skipped because ConcurrentHashMap throws on a null key or
                    // value.
                    if (entry != null && entry.getValue() != null) {
                        targetParams.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }


        // The extras carry the filtered params twice: nested as one map under OMW_TargetParams,
        // and flat as one entry per key.
        Map<String, Object> localExtras = new HashMap<>();
        localExtras.put("OMW_TargetParams", targetParams);

        if (tempTargetParams != null && !tempTargetParams.isEmpty()) {
            Set<Map.Entry<String, Object>> set = tempTargetParams.entrySet();
            Iterator<Map.Entry<String, Object>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                if (entry != null && entry.getValue() != null) {
                    localExtras.put(entry.getKey(), entry.getValue());
                }
            }
        }


        mopubView.setLocalExtras(localExtras);


        // These casts throw if a non-String value was stored under either key.
        String app_version = (String) tempTargetParams.get(TARGET_PARAM_KEY_APP_VERSION);
        String user_name = (String) tempTargetParams.get(TARGET_PARAM_KEY_USER_NAME);


        // Example: app version "5.1" and user name "u1" build "app_version:5.1,user_name:u1,"; a
        // missing or empty value adds nothing.
        StringBuilder keywordBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(app_version)) {
            keywordBuilder.append(TARGET_PARAM_KEY_APP_VERSION.toLowerCase()).append(":").append(app_version).append(",");
        }
        if (!TextUtils.isEmpty(user_name)) {
            keywordBuilder.append(TARGET_PARAM_KEY_USER_NAME.toLowerCase()).append(":").append(user_name).append(",");
        }

        // drop the trailing comma
        if (!keywordBuilder.toString().isEmpty() && keywordBuilder.toString().lastIndexOf(",") != -1) {
            // Cuts at the last comma, so "app_version:5.1," becomes "app_version:5.1".
            keywordBuilder = new StringBuilder(keywordBuilder.substring(0, keywordBuilder.lastIndexOf(",")));
        }

        String keywordsOut =  keywordBuilder.toString();
        // With Amazon keywords "k" the result is "app_version:5.1,k". With no target keywords it
        // is ",k", and with null keywords the string stays as built.
        keywordsOut = keywordsOut +  (keywords != null ? ","+keywords : "");

        mopubView.setUserDataKeywords(keywordsOut);
        // The outcome arrives through adListener's onBannerLoaded or onBannerFailed.
        mopubView.loadAd();
    }

    /**
     * Requests an Amazon bid and passes its MoPub keywords to the callback, or null on failure.
     */
    private void doDTBABehaviour(AmazonSDKCallback callback) {

        // Asks Amazon for a 320x50 bid; the callback fires once, on either success or failure.
        DTBAdRequest loader = new DTBAdRequest();
        loader.setSizes(new DTBAdSize(320, 50, "YOUR_APS_SLOT_UUID"));

        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Log.e("APP", "Failed to load the ad"+adError.getMessage());

                if(callback!=null){
                    // Passing null on failure lets the caller go on and load MoPub without Amazon
                    // keywords.
                    callback.onRequestCompleted(null);
                }

            }
            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                if(callback!=null){
                    // Only the MoPub keywords from the bid response are passed on; the rest of the
                    // response is not used.
                    callback.onRequestCompleted(dtbAdResponse.getMoPubKeywords());
                }
            }

        });

    }

    @Override
    public void onDestroy() {
        if (mopubView != null) {
            // Releases the banner's resources, but does not detach it from the layout; removeView
            // does that.
            mopubView.destroy();
        }
    }

    public void removeView() {
        // Also requires context to be an Activity, and looks the holder up again instead of
        // caching it.
        final Activity activity = (Activity) context;
        FrameLayout layout = (FrameLayout) activity.findViewById(R.id.adholder);

        if (mopubView != null && layout != null) {
            layout.removeView(mopubView);
            // The banner is destroyed only when the holder was found; otherwise only the reference
            // is dropped below.
            mopubView.destroy();
        }

        if (adClickInterceptor != null && layout != null) {
            layout.removeView(adClickInterceptor);
        }

        // Cleared even when the holder was missing, so isInitialized turns false after every
        // removeView.
        mopubView = null;

        // Lets the base plugin run its own dismissal handling once this plugin's views are gone.
        super.onDismiss();

    }


    @Override
    public boolean isInitialized() {
        return mopubView != null;
    }


    @Override
    void setVisible(boolean visible) {
        super.setVisible(visible);
        if (mopubView != null) {
            // GONE rather than INVISIBLE, so a hidden banner takes no space in the holder.
            mopubView.setVisibility(visible ? View.VISIBLE : View.GONE);
            mopubView.invalidate();
        }
    }

    /**
     * Lets doDTBABehaviour hand its result back to adViewLoadMopub's lambda, which starts the
     * MoPub load.
     */
    private interface AmazonSDKCallback{
        void onRequestCompleted(String keywords);
    }


    private class WatchDog {
        private MopubPlugin adMarvelPlugin;

    }
}
