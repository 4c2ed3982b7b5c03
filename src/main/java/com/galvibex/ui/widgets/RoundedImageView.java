/*
 * ImageView that clips its drawing to a rounded rectangle over the canvas clip bounds, with the
 * corner radius taken from the filter_preview_round dimension.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galvibex.R;

public class RoundedImageView extends ImageView {

    /**
     * Reused on every draw instead of being allocated each frame.
     */
    Path clipPath = new Path();
    RectF clipBounds = new RectF();


    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int r = this.getResources().getDimensionPixelSize(R.dimen.filter_preview_round);
        clipBounds.set(canvas.getClipBounds());
        // Reset so that the previous frame's shape doesn't accumulate in the path.
        clipPath.reset();
        clipPath.addRoundRect(clipBounds, r,r, Path.Direction.CW);
        clipPath.close();
        try {
            // Clipping before super.onDraw makes the image drawing follow the rounded shape.
            canvas.clipPath(clipPath);
        }catch (UnsupportedOperationException e){
            // path clipping is unsupported on some canvases; draw unclipped
        }
        super.onDraw(canvas);
    }
}
