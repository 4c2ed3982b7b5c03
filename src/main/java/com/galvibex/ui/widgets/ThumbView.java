package com.galvibex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An extension of ImageView that adds one pixel of padding on each side when created with attributes.
 */
public class ThumbView extends ImageView {

    public ThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // One pixel on each side, in raw pixels rather than dp.
        setPadding(1,1,1,1);
    }

    public ThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(1, 1, 1, 1);
    }

    /**
     * No padding is set without attributes, unlike the other two constructors.
     */
    public ThumbView(Context context) {
        super(context);
    }

}
