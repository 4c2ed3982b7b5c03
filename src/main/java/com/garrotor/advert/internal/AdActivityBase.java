/*
 * Mirrors the Activity lifecycle, input and configuration callbacks without being an Activity
 * itself, and holds the Activity it works on plus an untyped intent payload set by its creator.
 * Only onCreate does any work; the other callbacks do nothing or return neutral values such as
 * false, null or a do-nothing orientation handler. On API 11 and later, setActivity has to run
 * before onCreate, because onCreate reaches the window through getActivity.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Base class with empty lifecycle callbacks for the internal ad activities.
 */
public class AdActivityBase {
    private Activity activity;
    private Object intentData;

    public void onCreate(Bundle savedInstanceState) {

        // The hardware-acceleration window flag exists only from API 11, so older devices keep the
        // default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Enable hardware acceleration for the activity window.
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void finish() {
    }

    public Object getSystemService(String name) {
        return null;
    }

    /**
     * Returning false reports the touch as not consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Builds a new no-op handler on each call, so callers never receive null.
     */
    public OrientationHandlerInterface getOrientationHandler() {
        return new OrientationHandlerInterface() {
            @Override
            public void checkOrientation() {
            }
        };
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setIntentData(Object data) {
        this.intentData = data;
    }

    public Object getIntentData() {
        return intentData;
    }
}
