/*
 * Draws two 1-pixel horizontal lines, each with its own paint, stacked at the top of the last
 * bounds and spanning left to right. Both constructors build the two paints from the same
 * color/opacity pairs. The setBounds overloads store the edges that draw reads. The intrinsic
 * height of 2 matches the two lines.
 */
package com.galvibex.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TwoColorDividerLine extends Drawable {

	/**
	 * Index 0 draws the upper line and index 1 the line below it.
	 */
	Paint[] paints;
	int left = 100, right = 100, top = 100, bottom = 100;
	int colors[];
	int scale = 1;

	public TwoColorDividerLine(int values[]) {
		paints = new Paint[2];
		colors = new int[2];

		// values holds color/opacity pairs
		for (int i = 0; i < 4; i = i + 2) {
			// values needs at least four entries, or the read at index 3 throws; a null array
			// gives both lines the same opaque grey.
			if (values == null)
				paints[i / 2] = getPaint(0xFF888888, 0xFF);
			else
				paints[i / 2] = getPaint(values[i], values[i + 1]);
		}
	}

	private Paint getPaint(int color, int opacity) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1F);

		paint.setColor(color);
		// setAlpha after setColor replaces the colour's own alpha, so color 0xFF000000 with
		// opacity 0x80 draws half-transparent black.
		paint.setAlpha(opacity);

		return paint;
	}

	@Override
	public void draw(Canvas canvas) {
		int i = 0;
		for (Paint paint : paints) {
			// Each line is one pixel below the previous one. Both ends share the same y, so
			// top 5 draws the first line at y 5.
			canvas.drawLine(left, top + i, right, top + i, paint);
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
	public int getIntrinsicHeight() {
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
		padding.set(0, 0, 0, 0);
		return true;
	}

	public TwoColorDividerLine(int values[], int scale) {
		// A scale of zero or below becomes 1; for example, -3 gives 1.
		this.scale = scale > 0 ? scale : 1;

		paints = new Paint[2];
		colors = new int[2];

		for (int i = 0; i < 4; i = i + 2) {
			if (values == null)
				paints[i / 2] = getPaint(0xFF888888, 0xFF);
			else
				paints[i / 2] = getPaint(values[i], values[i + 1]);
		}
	}

}
