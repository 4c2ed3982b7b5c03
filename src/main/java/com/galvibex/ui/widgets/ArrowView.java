/*
 * Draws a filled, semi-transparent white triangle pointing left or right inside the view's
 * padding. The direction comes from a layout attribute named "direction", and without that
 * attribute nothing is drawn beyond the base view.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View {

    private String direction = null;

    public ArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readDirection(attrs);
    }

    public ArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ArrowView(Context context) {
        this(context, null);
    }

    /**
     * Scans every attribute and keeps the first one whose name matches "direction", ignoring case
     * and namespace. Once direction is non-null, later matches are skipped.
     */
    private void readDirection(AttributeSet attrs) {
        if (attrs != null) {
            int count = attrs.getAttributeCount();
            for (int i = 0; i < count; i++) {
                if (direction == null)
                    direction = attributeValueIfNamed(attrs, i, "direction");
            }
        }
    }

    private String attributeValueIfNamed(AttributeSet attrs, int i, String named) {
        if (attrs.getAttributeName(i).equalsIgnoreCase(named))
            return attrs.getAttributeValue(i);
        else
            return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (direction != null) {
            Path path = new Path();
            Paint p = new Paint();
            p.setDither(true);
            // An alpha of 160 out of 255 makes the white fill about 63% opaque.
            p.setColor(Color.argb(160, 0xFF, 0xFF, 0xFF));
            p.setStyle(Paint.Style.FILL);

            // The value is lowercased before comparing, so "Left" and "LEFT" also match.
            if (direction.toLowerCase().equals("left")) {
                // The tip sits at the left padding at half height, and the base runs along the
                // right padding edge. With width 40, height 20 and no padding, the points are
                // (0,10), (40,0) and (40,20).
                path.moveTo(this.getPaddingLeft(), this.getHeight() / 2);
                path.lineTo(this.getWidth() - this.getPaddingRight(), this.getPaddingTop());
                path.lineTo(this.getWidth() - this.getPaddingRight(), this.getHeight()
                        - this.getPaddingBottom());
            } else if (direction.toLowerCase().equals("right")) {
                // Mirror of the left case: the tip is at the right padding edge and the base is on
                // the left padding edge.
                path.moveTo(this.getWidth() - this.getPaddingRight(), this.getHeight() / 2);
                path.lineTo(this.getPaddingLeft(), this.getPaddingTop());
                path.lineTo(this.getPaddingLeft(), this.getHeight() - this.getPaddingBottom());

            } else if (direction.toLowerCase().equals("up")) {

            } else if (direction.toLowerCase().equals("down")) {

            }

            path.close();

            canvas.drawPath(path, p);
        }
    }
}
