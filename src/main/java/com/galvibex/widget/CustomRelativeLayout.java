/*
 * Extends RelativeLayout so that, after its normal measure pass, it re-measures every child
 * against the parent's specs minus that child's margins. It reports the pass to two optional
 * listeners, and both receive the parent's original specs.
 */
package com.galvibex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout
{

    /**
     * Runs after the children are re-measured, so it sees their final sizes.
     */
    private OnMeasureListener mPostMeasureListener;
    /**
     * Despite its name, it runs after RelativeLayout's own measure, so the children already have
     * sizes from that pass.
     */
    private OnMeasureListener mPreMeasureListener;

    public CustomRelativeLayout(Context context)
    {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** 
     * Set measure listener
     */

    public void setOnPostMeasureListener(OnMeasureListener listener)
    {
        mPostMeasureListener = listener;
    }

    public void setOnPreMeasureListener(OnMeasureListener listener)
    {
        mPreMeasureListener = listener;
    }


    /** 
     * Measure the view and its content to determine the measured width and the measured height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mPreMeasureListener != null)
        {
            mPreMeasureListener.onMeasured(widthMeasureSpec, heightMeasureSpec);
        }

    /* Iterate over all the elements(children) trying to measure them once again with the proper heightMeasureSpec
     * for the parent  according to the margin and width of every child*/

        for (int i = 0; i < this.getChildCount(); i++)
        {
            final View child = this.getChildAt(i);
            // The cast holds because RelativeLayout gives each child RelativeLayout.LayoutParams,
            // a MarginLayoutParams subclass.
            final ViewGroup.MarginLayoutParams marginlayoutParmas = ((ViewGroup.MarginLayoutParams) (child.getLayoutParams()));
            // Margins shrink the space: a MATCH_PARENT child with 16 px of total horizontal margin
            // inside an exact 400 px width is measured at exactly 384 px. The layout's own
            // measured size from super.onMeasure stays as it was.
            child.measure(getChildMeasureSpec(widthMeasureSpec, marginlayoutParmas.leftMargin
                            + marginlayoutParmas.rightMargin, marginlayoutParmas.width),
                   getChildMeasureSpec(heightMeasureSpec,
                            marginlayoutParmas.topMargin + marginlayoutParmas.bottomMargin,
                            marginlayoutParmas.height));
        }

        if (mPostMeasureListener != null)
        {
            mPostMeasureListener.onMeasured(widthMeasureSpec, heightMeasureSpec);
        }

    }

    public interface OnMeasureListener
    {

        public void onMeasured(int widthMeasureSpec, int heightMeasureSpec);
    }
}
