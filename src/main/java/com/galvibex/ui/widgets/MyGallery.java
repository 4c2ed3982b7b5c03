/*
 * Gallery whose fling speed is capped, so a fling moves it only a short way.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {

    public MyGallery(Context context) {
        super(context);
    }

    // Called when we are inflated with attributes
    public MyGallery(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public MyGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Horizontal velocity is clamped to -15..15, so a fling of 2400 is passed on as 15 and one
        // of -800 as -15. Vertical velocity is unchanged.
        final float MAX = 15;
        return super.onFling(e1, e2, Math.max(Math.min(MAX, velocityX), -MAX), velocityY);
    }

}
