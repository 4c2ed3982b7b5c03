package com.solronex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView for linked tweet text. Touching or measuring text whose spans no longer match it can
 * throw IndexOutOfBoundsException inside TextView; here a touch is then ignored, and measuring is
 * repeated on the plain text.
 */
public class TextViewCrashSafe extends TextView {

    public TextViewCrashSafe(Context context) {
        super(context);
    }

    public TextViewCrashSafe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewCrashSafe(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
