/*
 * Drawable that paints two horizontal one-pixel lines in separate colors, the first at the top
 * bound and the second one pixel lower, both spanning from left to right. Colors and alphas are
 * fixed in the constructor, setAlpha and setColorFilter do nothing, and the intrinsic height of 2
 * matches the two lines.
 */
package com.velratra.android.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TwoColorDividerLine extends Drawable {
    /**
     * These default to 100 until setBounds runs, and draw uses only left, right and top.
     */
    int left=100;
    int right=100;
    int top=100;
    int bottom=100;
    Paint colorPaint[] = new Paint[2];
    int alphaValues[] = new int[2];

    // linePairs holds two (color, alpha) pairs, one per line
    public TwoColorDividerLine(int[] linePairs) {
        // Reads indices 0 to 3: pair i/2 gets color linePairs[i] and alpha linePairs[i+1], so
        // {red, 255, black, 128} gives opaque red on top and half-transparent black below. A null
        // array gives two opaque gray lines, and an array shorter than four throws.
        for(int i=0;i<4;i+=2) {
            if(linePairs == null)
                colorPaint[i/2] = getPaint(Color.GRAY,255);
            else
                colorPaint[i/2] = getPaint(linePairs[i],linePairs[i+1]);
        }

    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void draw(Canvas canvas) {
        int count=0;

        for(Paint p:colorPaint) {
            canvas.drawLine(left, top+count, right, top+count, p);
            count++;
        }
    }

    /**
     * Stores the bounds only in these fields, which draw reads.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        this.bottom = bottom;
        this.right = right;
        this.left = left;
        this.top = top;
    }

    @Override
    public void setBounds(Rect bounds) {
        this.bottom = bounds.bottom;
        this.right = bounds.right;
        this.left = bounds.left;
        this.top = bounds.top;

    }

    /**
     * Reports zero padding on every side and returns true, so callers treat the padding as given.
     */
    @Override
    public boolean getPadding(Rect padding) {
        padding.set(0, 0, 0, 0);
        return true;
    }

    @Override
    public int getIntrinsicHeight() {
        return 2;
    }

    /**
     * Alpha is set after the color because setColor also replaces the alpha.
     */
    private Paint getPaint(int color,int transparency) {
        Paint color1Paint = new Paint();
        color1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
        color1Paint.setStrokeWidth(1);
        color1Paint.setColor(color);
        color1Paint.setAlpha(transparency);
        return color1Paint;
    }
}
