package com.valsalor.dvsdk.utils;

import android.view.View;

/**
 * Geometry of a view on the screen.
 */
public interface ViewUtils {
    /**
     * The part of the view's area that is visible on screen, from 0 to 1.
     */
    float getVisibleFraction(View view);
}
