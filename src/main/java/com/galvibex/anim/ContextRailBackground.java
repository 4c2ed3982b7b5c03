/*
 * Draws a solid vertical bar of railWidth pixels down the right edge of its bounds in the given
 * colour, and reports the same width as right padding so content laid over it stops before the
 * bar.
 */
package com.galvibex.anim;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ContextRailBackground extends Drawable {

   int height = 100;
   int width = 100;
   int railWidth = 5;
   Paint paint;

   public ContextRailBackground(int railWidth,int color ) {
      super();
      paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setAntiAlias(true);
      paint.setColor(color);

      this.railWidth = railWidth;
   }

   @Override
   public boolean getPadding(Rect padding) {
      padding.set(0, 0, railWidth, 0);
      return true;
   }

   @Override
   public void setBounds(int left, int top, int right, int bottom) {
      this.height = bottom;
      // Only right and bottom are kept, so the bar spans from the top down to bottom and ends at
      // right.
      this.width = right;
   }

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

   @Override
   public void draw(Canvas canvas) {
      // With width 300 and railWidth 5 the bar covers x from 295 to 300.
      canvas.drawRect(new Rect(width-railWidth,0,width,height),paint);
   }
}
