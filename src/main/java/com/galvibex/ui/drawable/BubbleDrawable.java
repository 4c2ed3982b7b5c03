/*
 * Paints a rounded speech bubble with a pointer on its left side, or on its right when built with
 * invertDirection, as three stacked copies of one outline. calculatePath traces the outline inset
 * by a refinement of 0, 1 or 2 pixels. draw fills the outer copy with the translucent shade, the
 * middle one with the opaque shade and the innermost with a vertical gradient, leaving 1-pixel
 * rims. setBounds(int...) records width and height and clears the cached paths and paints, so the
 * next draw rebuilds them for the new size. getPadding keeps content clear of the pointer side.
 */
package com.galvibex.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class BubbleDrawable extends Drawable {

	private int triangleSize;
	private Path path;
	private Paint paint;
	private int ipadding;
	private int rightPadding;
	private int strokeColor;

	/**
	 * Both constructors replace these initial shade values by calling setShadeColor.
	 */
	private int bubbleShadeColor1 = 1015712656;
	private Paint paintBG1;

	private int bubbleShadeColor2 = -7697520;
	private Paint paintBG2;

	private Path pathOuterShade;
	private Path pathInnerShade;

	private int gradientStartColor;
	private int gradientEndColor;

	private int height = 100;
	private int width = 100;

	/**
	 * The pointer is twice triangleSize tall and starts triangleSize below the top straight edge.
	 */
	private int triangleHeight;
	private int triangleTopOffset;
	private boolean invertDirection = false;

	public BubbleDrawable(int triangleSize, int ipadding, int strokeColor, int gradientStartColor, int gradientEndColor, int shadeColor) {
		this.triangleSize = triangleSize;
		this.triangleHeight = (int) (triangleSize * 2f);
		this.triangleTopOffset = 1 * triangleSize;

		this.ipadding = ipadding;
		this.rightPadding = ipadding;

		this.strokeColor = strokeColor;
		this.gradientEndColor = gradientEndColor;
		this.gradientStartColor = gradientStartColor;
		setShadeColor(shadeColor);
	}

	/**
	 * Traces the outline clockwise from the pointer, with each corner a quarter of a 20 by 20 oval
	 * and each edge moved refinement pixels inward. With triangleSize 8 and refinement 0, the
	 * pointer runs from (8,34) out to its tip at (0,26) and back to (8,18), and then the left edge
	 * rises to (8,10).
	 */
	private Path calculatePath(int refinement) {

		Path path = new Path();
		/*
		 * TOP left corner
		 */
		path.moveTo(triangleSize + refinement, triangleTopOffset + triangleHeight + 10 + refinement);
		path.lineTo(0 + refinement, triangleTopOffset + (triangleHeight / 2) + 10 + refinement);
		path.lineTo(triangleSize + refinement, triangleTopOffset + 10 + refinement);
		path.lineTo(triangleSize + refinement, 0 + 10 + refinement);

		RectF rectFTL = new RectF(triangleSize + refinement, 0 + refinement, triangleSize + 20 + refinement, 20 + refinement);
		// arcTo adds a straight line to the start of each arc, so edges and corners join without
		// extra lineTo calls.
		path.arcTo(rectFTL, 180f, 90f);

		/*
		 * TOP right corner
		 */
		path.lineTo(width - 10 - refinement, 0 + refinement);
		RectF rectFTR = new RectF(width - 20 - refinement, 0 + refinement, width - refinement, 20 + refinement);
		path.arcTo(rectFTR, 270f, 90f);

		/*
		 * BOTTOM right corner
		 */
		path.lineTo(width - refinement, height - 10 - refinement);

		RectF rectFBR = new RectF(width - 20 - refinement, height - 20 - refinement, width - refinement, height - refinement);
		path.arcTo(rectFBR, 360f, 90f);

		path.lineTo(triangleSize + 10 + refinement, height - refinement);
		/*
		 * BOTTOM left corner
		 */
		RectF rectFBL = new RectF(triangleSize + refinement, height - 20 - refinement, triangleSize + 20 + refinement, height - refinement);
		path.arcTo(rectFBL, 90f, 90f);

		// Ending at the pointer's lower base point completes the outline for filling.
		path.lineTo(triangleSize + refinement, triangleTopOffset + triangleHeight + 10 + refinement);

		// mirror horizontally for a bubble pointing to the right
		if (invertDirection) {
			Matrix m = new Matrix();
			m.preScale(-1, 1);
			path.transform(m);
			// Scaling x by -1 and then offsetting maps each x to width - x, so the pointer ends on
			// the right edge; with width 200 the tip lands at x 200.
			path.offset(width, 0);
		}

		return path;
	}

	private void setShadeColor(int shadeColor) {
		// Keeps the RGB of shadeColor: the outer layer gets alpha 0x3c, the inner one is opaque. For
		// example 0xFF123456 gives 0x3C123456 and 0xFF123456.
		bubbleShadeColor1 = 0x3c000000 | (0xffffff & shadeColor);
		bubbleShadeColor2 = 0xff000000 | (0xffffff & shadeColor);
	}

	@Override
	public void draw(Canvas canvas) {
		// Paints are built on the first draw after setBounds, so the gradient follows the current
		// height.
		if (paint == null) {
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(new LinearGradient(0, 0, 0, height, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));

			paintBG1 = new Paint();
			paintBG1.setColor(bubbleShadeColor1);

			paintBG2 = new Paint();
			paintBG2.setColor(bubbleShadeColor2);
		}

		// The three outlines are built together and drawn outer first, so each smaller copy covers
		// all but a 1-pixel rim of the one below it.
		if (path == null) {
			pathOuterShade = calculatePath(0);
			pathInnerShade = calculatePath(1);
			path = calculatePath(2);

		}

		canvas.drawPath(pathOuterShade, paintBG1);
		canvas.drawPath(pathInnerShade, paintBG2);
		canvas.drawPath(path, paint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	public int getRightPadding() {
		return rightPadding;
	}

	/**
	 * Changes only the right inset that getPadding reports, and returns this so calls can chain.
	 */
	public BubbleDrawable setRightPadding(int rightPadding) {
		this.rightPadding = rightPadding;
		return this;
	}

	@Override
	public boolean getPadding(Rect padding) {
		if (invertDirection) {
			// When mirrored, the pointer is on the right, so triangleSize is added to the right
			// inset instead of the left.
			padding.set(ipadding, ipadding, triangleSize + rightPadding, ipadding);
		} else {
			// For example, triangleSize 8, ipadding 5 and the default rightPadding give left 13,
			// top 5, right 5, bottom 5.
			padding.set(triangleSize + ipadding, ipadding, rightPadding, ipadding);
		}

		return true;
	}

	@Override
	public void setBounds(Rect bounds) {
		// Logs the bounds' short string under the tag BackgroundDrawable before handing them to
		// the superclass.
		Log.i("BackgroundDrawable", bounds.toShortString());
		super.setBounds(bounds);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Right and bottom serve as width and height, so the outline is laid out from (0, 0).
		height = bottom;
		width = right;
		path = null;
		paint = null;
		super.setBounds(left, top, right, bottom);
	}

	/**
	 * Same as the first constructor, plus invertDirection. That flag is set only here and controls
	 * both the mirroring in calculatePath and which side getPadding widens.
	 */
	public BubbleDrawable(int triangleSize, int ipadding, int strokeColor, int gradientStartColor, int gradientEndColor, int shadeColor, boolean invertDirection) {
		this.triangleSize = triangleSize;
		this.triangleHeight = (int) (triangleSize * 2f);
		this.triangleTopOffset = 1 * triangleSize;

		this.ipadding = ipadding;
		this.rightPadding = ipadding;

		this.strokeColor = strokeColor;
		this.gradientEndColor = gradientEndColor;
		this.gradientStartColor = gradientStartColor;
		this.invertDirection = invertDirection;

		setShadeColor(shadeColor);
	}

}
