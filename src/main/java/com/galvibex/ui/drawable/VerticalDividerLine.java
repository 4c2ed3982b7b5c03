/*
 * Draws two 1-pixel vertical lines from the top to the bottom of the last bounds, at left and
 * left+1, in two colours with fixed alpha. The setBounds overloads store the edges that draw
 * reads. getIntrinsicWidth of 2 matches the two lines, and getPadding insets only the left side by
 * leftPadding.
 */
package com.galvibex.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class VerticalDividerLine extends Drawable {

	Paint[] paints;
	int left = 100, right = 100, top = 100, bottom = 100;
	int leftPadding = 4;

	public VerticalDividerLine(int leftPadding, int color1, int color2) {
		paints = new Paint[2];

		// Alphas of 100 and 125 out of 255 replace whatever alpha color1 and color2 carry, because
		// getPaint sets alpha after the colour.
		paints[0] = getPaint(color1, 100);
		paints[1] = getPaint(color2, 125);

		this.leftPadding = leftPadding;
	}

	private Paint getPaint(int color, int opacity) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1F);

		paint.setColor(color);
		paint.setAlpha(opacity);

		return paint;
	}

	@Override
	public void draw(Canvas canvas) {
		int i = 0;
		for (Paint paint : paints) {
			// i shifts each line one pixel right, so the lines sit side by side at x = left and
			// left + 1.
			canvas.drawLine(left + i, top, left + i, bottom, paint);
			i++;
		}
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
	public int getIntrinsicWidth() {
		return 2;
	}

	@Override
	public void setBounds(Rect rect) {
		bottom = rect.bottom;
		right = rect.right;
		left = rect.left;
		top = rect.top;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		this.bottom = bottom;
		this.right = right;
		this.left = left;
		this.top = top;
	}

	@Override
	public boolean getPadding(Rect padding) {
		padding.set(leftPadding, 0, 0, 0);
		return true;
	}
}
