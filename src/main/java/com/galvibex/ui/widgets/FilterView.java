/*
 * Caps this layout's size at two dimension resources. onMeasure ignores the specs from the parent
 * and measures the children within AT_MOST limits, so the layout wraps its content up to the
 * preview width and height.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galvibex.R;

public class FilterView extends RelativeLayout {

    public FilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        // AT_MOST lets smaller content stay smaller, unlike EXACTLY, which would force the full
        // dimension.
        int widhtSpec=MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.filter_preview_width), MeasureSpec.AT_MOST);
        int heightSpec=MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.filter_preview_height), MeasureSpec.AT_MOST);

        super.onMeasure(widhtSpec,heightSpec);
    }


    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterView(Context context) {
        super(context);
    }
}
