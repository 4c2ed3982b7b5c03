/*
 * Fills a right-pointing chevron in one anti-aliased colour, sized from the most recent bounds.
 * Both setBounds overloads copy the four edges into fields that draw reads on each call.
 * getPadding reports only a left inset of leftPadding.
 */
package com.galvibex.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ArrowDrawable extends Drawable {

	/**
	 * These edges are what draw uses; they stay at 100 until either setBounds overload runs.
	 */
	int left = 100, right = 100, top = 100, bottom = 100;
	int leftPadding = 4;
	int tipLength = 10;
	int stemWidth = 10;
	final Paint paint;

	public ArrowDrawable(int leftPadding, int color) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(color);

		this.leftPadding = leftPadding;
	}

	@Override
	public void setBounds(Rect rect) {
		bottom = rect.bottom;
		right = rect.right;
		left = rect.left;
		top = rect.top;
	}

	@Override
	public void draw(Canvas canvas) {
		Path pyramid = new Path();
		pyramid.moveTo(left, top);
		// Y steps are relative and use (bottom - top) / 2. With top 0 and bottom 40 the path goes to
		// (left+10, 20), then back to (left, 40).
		pyramid.rLineTo(stemWidth, (bottom - top) / 2);
		pyramid.rLineTo(0 - stemWidth, (bottom - top) / 2);

		// The return leg is a parallel edge shifted tipLength to the right: with the defaults it
		// visits (left+10,40), (left+20,20) and (left+10,0), and filling joins that last point
		// back to (left, top), giving a chevron 10 pixels thick.
		pyramid.rLineTo(tipLength, 0);
		pyramid.rLineTo(stemWidth, 0 - ((bottom - top) / 2));
		pyramid.rLineTo(0 - stemWidth, 0 - ((bottom - top) / 2));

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
		return 2;
	}

	@Override
	public boolean getPadding(Rect padding) {
		// Only the left side is inset, and returning true tells callers the padding has been set.
		padding.set(leftPadding, 0, 0, 0);
		return true;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		this.bottom = bottom;
		this.right = right;
		this.left = left;
		this.top = top;
	}

}
