/*
 * Extends Toolbar so that any ActionMenuView added to it is widened to the full width, while other
 * children's layout params pass through unchanged.
 */
package com.galvibex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class SplitToolbar extends Toolbar {
    public SplitToolbar(Context context) {
        super(context);
    }

    public SplitToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {

        if(child instanceof ActionMenuView){
            // Changes the caller's params object in place before Toolbar receives it.
            params.width = LayoutParams.MATCH_PARENT;
        }
        super.addView(child, params);
    }


}
