/*
 * Fills a right-pointing triangle in one colour, with its base on the left edge of the last bounds
 * and its tip 80% of the way across. Both setBounds overloads pass the bounds to the superclass
 * and copy the edges into fields that draw reads. The size given to the constructor feeds only the
 * intrinsic and minimum sizes.
 */
package com.galvibex.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TriangleDrawable extends Drawable {

	int left = 100, right = 100, top = 100, bottom = 100;
	int size = 4;
	final Paint paint;

	public TriangleDrawable(int size, int color) {
		paint = new Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(color);

		this.size = size;
	}

	@Override
	public void draw(Canvas canvas) {
		float widthRatio = 0.8F;
		float heightRatio = 0.8F;

		// The triangle uses 80% of the bounds' width and height and is centred vertically. With a
		// height of 20, h is 16 and t is 2, so the shape spans top+3 to top+19.
		int w = (int) ((right - left) * widthRatio);
		int h = (int) ((bottom - top) * heightRatio);
		int t = ((bottom - top) - h) / 2;

		Path pyramid = new Path();
		// Continuing the example: with a width of 10, w is 8, so the tip sits at left+8, the base
		// lies on x = left, and close adds the base edge.
		pyramid.moveTo(left, top + t + 1);
		pyramid.rLineTo(w, h / 2);
		pyramid.rLineTo(0 - w, h / 2);
		pyramid.close();
		canvas.drawPath(pyramid, paint);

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
		// size is halved with integer division before scaling, so size 10 gives 6 and size 9 gives
		// 4.
		return (int) (((size / 2) * 1.2F));
	}

	@Override
	public int getMinimumWidth() {
		return size;
	}

	@Override
	public int getMinimumHeight() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public void setBounds(Rect rect) {
		// super runs first, so getBounds reports the same rectangle that draw uses.
		super.setBounds(rect);
		bottom = rect.bottom;
		right = rect.right;
		left = rect.left;
		top = rect.top;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		this.bottom = bottom;
		this.right = right;
		this.left = left;
		this.top = top;
	}

	@Override
	public boolean getPadding(Rect padding) {
		// Every side is inset by the current bottom edge, which is 100 before any setBounds call.
		padding.set(bottom, bottom, bottom, bottom);
		return true;
	}

}
