package com.galvibex.advertisements;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.AdsLogger;

/**
 * Base class for the ad plugins
 */

public class BaseAdPlugin{
    /**
     * One close button per plugin instance; adCloseButton replaces it on each call.
     */
    private FrameLayout closeBtn;

    /**
     * Context (an Activity)
     */
    protected Context context;


    /**
     * Params object (optional)
     */
    protected AdParams params;

    /**
     * UI Thread Handler
     */
    protected Handler handler;

    /**
     * One display label per plugin instance; showLabel replaces it on each call.
     */
    protected TextView label;

    /**
     * create Ad Plugin
     *
     * @param context Context (an Activity)
     * @param params  Params object (optional)
     * @param handler UI Thread Handler
     */
    public BaseAdPlugin(final Context context, final AdParams params, final Handler handler) {
        this.context = context;
        this.params = params;
        this.handler = handler;
    }

    /**
     * The lifecycle hooks below do nothing by default; subclasses override the ones they need.
     */
    void init() {
    }

    void onStart() {

    }

    void onStop(final Activity activity) {

    }


    /**
     * The base has no ad view, so it always reports uninitialized.
     */
    public boolean isInitialized() {
        return false;
    }


    void onResume(Activity activity) {
    }


    void onPause(Activity activity) {

    }

    void onDestroy() {

    }
    public void adCloseButton(final FrameLayout layout){
        if(closeBtn != null){
            layout.removeView(closeBtn);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        int closeButtonSize = 37;
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts 37dp to pixels, rounding to nearest. Example: density 2.0 gives 37*2.0+0.5 =
        // 74.5, which becomes 74 px.
        int pixels = (closeButtonSize=(int) (closeButtonSize*scale + 0.5f));
        closeBtn = (FrameLayout) inflater.inflate(R.layout.adunit_close,null);
        layout.addView(closeBtn, new ViewGroup.LayoutParams(pixels,pixels));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Hides the whole ad holder, not just this ad. Only setVisible(true) shows it
                // again.
                layout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Ad Plugin Listener (Optional)
     */
    AdPluginListener adPluginListener;

    /**
     * Sets the Ad Plugin Listener
     *
     * @param adPluginListener Ad Plugin Listener
     */
    public void setAdPluginListener(final AdPluginListener adPluginListener) {
        this.adPluginListener = adPluginListener;
    }


    /**
     * Removes the label this plugin showed, if any.
     */
    protected void onDismiss() {
        // Remove display label if shown
        if(label != null){
            FrameLayout layout = (FrameLayout) ((Activity)context).findViewById(R.id.adholder);
            if (layout != null) {
                layout.removeView(label);
            }
        }
    }

    /**
     * Set visibility of the add based on visible
     * @param visible true Show ad, otherwise hide
     */
    void setVisible(boolean visible){
        // Only ever shows the holder. Passing false leaves it as it is, and subclasses hide their
        // own ad view.
        FrameLayout layout = (FrameLayout) ((Activity)context).findViewById(R.id.adholder);
        if(layout != null){
            if(visible){
                if(layout.getVisibility() == View.GONE)
                    layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Show ad display label
     * @param ad_type Add display name
     */
    protected void showLabel(String ad_type){
        // The label appears only when AdsLogger.ENABLE is set.
        if(AdsLogger.ENABLE) {
            FrameLayout layout = (FrameLayout) ((Activity) context).findViewById(R.id.adholder);
            if(AdsLogger.ENABLE) {
                if(label!=null)
                    layout.removeView(label);
                label = new TextView(layout.getContext());
                label.setText("      "+ad_type);
                label.setTextColor(ResourcesCompat.getColor(UberSocialApplication.getApp().getResources(), android.R.color.white,null));
                label.setBackgroundColor(ResourcesCompat.getColor(UberSocialApplication.getApp().getResources(), android.R.color.black, null));
                layout.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }

        }
    }
}
