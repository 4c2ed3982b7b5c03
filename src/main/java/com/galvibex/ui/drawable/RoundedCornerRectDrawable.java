/*
 * Fills a rounded rectangle and then strokes the same outline, both anti-aliased, over the width
 * and height taken from the last bounds. calculatePath traces the outline. Both setBounds
 * overloads end in the four-int form, which stores right and bottom as width and height.
 * getPadding insets content by ipadding on every side, and setStrokeWidth changes the outline
 * thickness.
 */
package com.galvibex.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedCornerRectDrawable extends Drawable {

	private Paint paintStroke;
	private Paint paintFill;
	private int ipadding;
	private Path pathOuterShade;

	private Path path;
	private int height = 100;
	private int width = 100;

	public RoundedCornerRectDrawable(int ipadding, int strokeColor, int fillColor) {
		this.ipadding = ipadding;

		paintStroke = new Paint();
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setAntiAlias(true);
		paintStroke.setColor(strokeColor);
		paintStroke.setStrokeWidth(1);

		paintFill = new Paint();
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setAntiAlias(true);
		paintFill.setColor(fillColor);
	}

	private Path calculatePath() {
		int refinement = 0;
		// Each corner is a quarter of a 10 by 10 oval, so the curve spans 5 pixels. The move to
		// (0, 10) is joined to the first arc's start at (0, 5) by an automatic line.
		int radius = 10;
		Path path = new Path();

		path.moveTo(0 + refinement, 0 + radius);

		RectF rectFTL = new RectF(0 + refinement, 0 + refinement, 10 + refinement, radius + refinement);
		path.arcTo(rectFTL, 180f, 90f);

		// Edges stop 10 pixels short of each corner, and arcTo bridges the remaining 5 pixels with
		// a line to the arc's start.
		path.lineTo(width - 10 - refinement, 0 + refinement);
		RectF rectFTR = new RectF(width - 10 - refinement, 0 + refinement, width - refinement, radius + refinement);
		path.arcTo(rectFTR, 270f, 90f);

		path.lineTo(width - refinement, height - 10 - refinement);

		RectF rectFBR = new RectF(width - 10 - refinement, height - 10 - refinement, width - refinement, height - refinement);
		path.arcTo(rectFBR, 360f, 90f);

		path.lineTo(radius + refinement, height - refinement);
		/*
		 * BOTTOM left corner
		 */
		RectF rectFBL = new RectF(radius - radius + refinement, height - radius + refinement, radius + refinement, height - refinement);
		path.arcTo(rectFBL, 90f, 90f);

		// Returning to (0, 10) closes the outline where it began.
		path.lineTo(0 + refinement, radius + refinement);

		return path;
	}

	@Override
	public void draw(Canvas canvas) {
		if (path == null) {
			pathOuterShade = calculatePath();

		}

		// The fill goes first and the stroke second, so the outline is drawn over the fill's edge
		// rather than hidden under it.
		canvas.drawPath(pathOuterShade, paintFill);
		canvas.drawPath(pathOuterShade, paintStroke);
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
		padding.set(ipadding, ipadding, ipadding, ipadding);
		return true;
	}

	@Override
	public void setBounds(Rect bounds) {
		// Bounds given as a Rect take the same path as the four-int form, so width and height
		// always come from right and bottom.
		setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);

	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		height = bottom;
		width = right;

		path = null;
	}

	/**
	 * Replaces the 1-pixel default set in the constructor, and returns this so calls can chain.
	 */
	public RoundedCornerRectDrawable setStrokeWidth(int width) {
		paintStroke.setStrokeWidth(width);
		return this;
	}
}
