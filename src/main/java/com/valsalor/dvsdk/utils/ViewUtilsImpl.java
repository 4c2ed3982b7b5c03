package com.valsalor.dvsdk.utils;

import android.graphics.Rect;
import android.view.View;

/**
 * A view that is not shown, has no size or lies fully off screen counts as 0.
 */
public class ViewUtilsImpl implements ViewUtils {

    @Override
    public float getVisibleFraction(View view) {
        long area = (long) view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        if (area <= 0 || !view.isShown() || !view.getGlobalVisibleRect(visible)) {
            return 0;
        }
        return Math.min(1f, (float) ((long) visible.width() * visible.height()) / area);
    }
}
