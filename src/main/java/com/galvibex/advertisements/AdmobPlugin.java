/*
 * Shows an AdMob banner inside the activity's ad holder frame and reports each load result to the
 * plugin listener. loadAdmob first calls initAdmobView, which builds the AdView once and posts a
 * runnable that adds it to the holder and attaches its AdListener. loadAdmob then posts a second
 * runnable that adds a touch interceptor, the label and the close button, and starts the load.
 * Both runnables go to the same handler with no delay, so they run in posting order and the
 * listener is attached before loadAd is called. setVisible, onDestroy and removeView act on the
 * one shared adMobView field, and isInitialized reports whether that field is set.
 */
package com.galvibex.advertisements;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.galvibex.R;
import com.galvibex.net.api.AnalyticsHelper;
import com.solronex.helper.UCLogger;

import java.util.HashMap;

/**
 * AdMob implementation of BaseAdPlugin
 */
public class AdmobPlugin extends BaseAdPlugin {
    private static final String TAG = "admob_plugin";
    /**
     * Admob view
     */
    private AdView adMobView;

    /**
     * Constructor
     *
     * @param context       Context (an Activity)
     * @param params        Ad Params Object (Optional)
     * @param mHandler      Main Thread Message Handler
     */
    public AdmobPlugin(final Context context, final AdParams params, final Handler mHandler) {
        super(context, params, mHandler);
    }


    @Override
    public void onStart() {
        // AdMob plugin does not have an onStart implementation
    }

    @Override
    public void onStop(final Activity activity) {
        // AdMob plugin does not have an onStop implementation
    }

    /**
     * Initialize Admob AdView
     */
    private void initAdmobView() {
        // The cast requires context to be an Activity, and layout is null when the activity has no
        // adholder view.
        final FrameLayout layout = (FrameLayout) ((Activity)context).findViewById(R.id.adholder);


        if (adPluginListener != null) {
            adPluginListener.removeView(layout);
        }
        // The AdView is built only when the field is empty, so a second load reuses it and does
        // not add it or attach a listener again. A fresh view is built only after onDestroy or
        // removeView have cleared the field.
        if (adMobView == null) {
            adMobView = new AdView(context);
            // The banner starts hidden, and setVisible(true) is what shows it.
            adMobView.setVisibility(View.GONE);
            adMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
            adMobView.setAdSize(AdSize.BANNER);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT);
                    if (layout != null) {
                        // The field can be cleared by onDestroy or removeView before this posted
                        // runnable runs, so it is checked again here.
                        if (adMobView != null) {
                            layout.addView(adMobView, params);
                        }

                    }
                    if (adMobView != null)
                        adMobView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                int code = errorCode.getCode();
                                UCLogger.i(TAG,"Failed to receive ad[admob]: " + code);
                                Log.i(TAG,"Failed to receive ad: ADMOB");
                                if (code == 0 || code == 2 || code == 3) {
                                    // Internal error, network error or no fill
                                    AnalyticsHelper.trackEvent("advertisement", "admob:FailedToReceive");
                                    UCLogger.i(TAG,"AD_REQUEST_ERROR -- admob fail");
                                }
                                if (adPluginListener != null) {

                                    // Passing true marks this callback as a failure, so the
                                    // listener can act on the failed load.
                                    adPluginListener.onLastCallBackFailed(AdmobPlugin.this, true);
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                UCLogger.i(TAG,"Ad received[admob]");
                                if (adPluginListener != null) {
                                    // Passing false reports that the load succeeded.
                                    adPluginListener.onLastCallBackFailed(AdmobPlugin.this, false);
                                }
                                AnalyticsHelper.trackEvent("advertisement", "Ad received");
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                            }
                        });
                }


            });

        }


    }

    /**
     * Loads AdMob AdView
     */
    public void loadAdmob(final Display display) {

        // The targeting map is read once, before posting, and is null when no params were given.
        final HashMap<String, Object> targetParams = params != null ? params.getAdvertismentTargetParams() : null;
        final FrameLayout layout = (FrameLayout) ((Activity)context).findViewById(R.id.adholder);

        try {
            initAdmobView();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (layout == null)
                    return;
                final View button = new View(context);
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The blank view is added after the AdView, so it sits on top and receives touches
                // first, then passes them down.
                layout.addView(button, adParams);
                button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Report the click but let the ad view handle the event
                        if (adPluginListener != null)
                            adPluginListener.onAdClicked(true);
                        return false;
                    }
                });
                showLabel("AdMob");
                // The close button hides the whole holder frame, not just this banner.
                adCloseButton(layout);
                AdRequest.Builder builder = new AdRequest.Builder();
                Location location = null;
                if (null != targetParams) {
                    location = (Location) targetParams.get("LOCATION_OBJECT");
                }
                AdRequest adRequest = builder.build();
                if (adMobView != null)
                    adMobView.loadAd(adRequest);
            }

        }
        );
            // The event is tracked as soon as the load is posted, before the posted request has
            // run.
            AnalyticsHelper.trackEvent("advertisement", "admob:Requested");
        }catch (Exception ex){
            // Only exceptions thrown before posting end up here, such as a failed cast in
            // initAdmobView. Errors inside the runnables happen later on the handler's thread.
            ex.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        if (adMobView != null) {
            // The view is detached from its parent before destroy, so the holder does not keep a
            // destroyed view.
            if (adMobView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adMobView.getParent()).removeView(adMobView);
            }
            adMobView.destroy();
        }
        // Clearing the field makes isInitialized return false and lets the next initAdmobView
        // build a new view.
        adMobView = null;

    }


    @Override
    public boolean isInitialized() {
        return adMobView != null;
    }

    /**
     * Unlike onDestroy, this clears only the field, and the label through onDismiss.
     */
    public void removeView() {
        adMobView = null;
        super.onDismiss();
    }

    @Override
    void setVisible(boolean visible) {
        // The base call makes the holder visible if it was GONE. It never hides the holder.
        super.setVisible(visible);
        if (adMobView != null) {
            adMobView.setVisibility(visible ? View.VISIBLE : View.GONE);
            adMobView.invalidate();
            // The AdView is resumed while shown and paused while hidden.
            if(visible){
                adMobView.resume();
            }else{
                adMobView.pause();
            }
        }
    }


}
