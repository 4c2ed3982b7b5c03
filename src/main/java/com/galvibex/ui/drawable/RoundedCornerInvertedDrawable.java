/*
 * Fills the wedges between each corner of the bounds and a quarter circle of corner_radius. When
 * pathTL has been cleared by setBounds, draw builds the top-left wedge and three mirrored copies
 * sized to the stored width and height. It then fills all four with one paint.
 */
package com.galvibex.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * draws only rounded corners - other is transperent
 *
 */
public class RoundedCornerInvertedDrawable extends Drawable {

	private Paint paintFill;
	private int corner_radius;
	private int height = 100;
	private int width = 100;

	private Path pathTL;
	private Path pathTR;
	private Path pathBL;
	private Path pathBR;

	public RoundedCornerInvertedDrawable(int fillColor, int corner_radius) {
		this.corner_radius = corner_radius;

		paintFill = new Paint();
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setAntiAlias(true);
		paintFill.setColor(fillColor);

	}

	/**
	 * top-left corner - is always calculated,
	 * the other corners are transformations of it
	 */
	private Path calculatePathTopLeft() {
		int refinement = 0;
		int radius = corner_radius;
		Path path = new Path();

		// The wedge runs from (radius, 0) to the corner and down to (0, radius), and the arc of
		// the 2·radius oval then curves back to the start. With radius 6, it covers the area
		// outside the curve within the 6 by 6 corner square.
		path.moveTo(0 + radius, 0 + refinement);
		path.lineTo(0 + refinement, 0 + refinement);
		path.lineTo(0 + refinement, 0 + radius);

		RectF rectFTL = new RectF(0 + refinement, 0 + refinement, radius * 2, radius * 2);
		path.arcTo(rectFTL, 180f, 90f);

		return path;
	}

	/**
	 * preScale(-1, 1) followed by the offset maps x to width - x; with width 100 and radius 6 the
	 * wedge spans x 94 to 100.
	 */
	private Path calculatePathTopRight() {
		Path path = calculatePathTopLeft();

		Matrix m = new Matrix();
		m.preScale(-1, 1);
		path.transform(m);
		path.offset(width, 0);

		return path;
	}

	/**
	 * Here y becomes height - y, which puts the wedge on the bottom edge.
	 */
	private Path calculatePathBottomLeft() {
		Path path = calculatePathTopLeft();

		Matrix m = new Matrix();
		m.preScale(1, -1);
		path.transform(m);
		path.offset(0, height);

		return path;
	}

	/**
	 * Both axes are flipped, x to width - x and y to height - y.
	 */
	private Path calculatePathBottomRight() {
		Path path = calculatePathTopLeft();

		Matrix m = new Matrix();
		m.preScale(-1, -1);
		path.transform(m);
		path.offset(width, height);

		return path;
	}

	@Override
	public void draw(Canvas canvas) {
		// pathTL acts as the rebuild flag for all four paths, because setBounds clears only that
		// one.
		if (pathTL == null) {
			pathTL = calculatePathTopLeft();
			pathTR = calculatePathTopRight();
			pathBL = calculatePathBottomLeft();
			pathBR = calculatePathBottomRight();

		}

		canvas.drawPath(pathTL, paintFill);
		canvas.drawPath(pathTR, paintFill);
		canvas.drawPath(pathBR, paintFill);
		canvas.drawPath(pathBL, paintFill);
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
	public boolean getPadding(Rect padding) {
		// The inset is a fixed 4 pixels on each side, independent of corner_radius.
		padding.set(4, 4, 4, 4);
		return true;
	}

	@Override
	public void setBounds(Rect bounds) {
		// Width and height follow the new bounds, so the rebuilt corners use the new size.
		setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
		pathTL = null;

	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Right and bottom are taken as width and height, so the corners are placed as if the
		// bounds start at (0, 0).
		height = bottom;
		width = right;

		pathTL = null;
	}

}
