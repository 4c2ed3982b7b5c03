/*
 * Draws a speech-bubble background with a triangular tail on the left, or on the right when
 * invertDirection is set. Bounds changes store right and bottom as width and height and clear the
 * cached path and paint, and draw rebuilds them lazily. The bubble is drawn as three nested copies
 * of one outline at insets 0, 1 and 2 pixels: a translucent shade, an opaque shade and a vertical
 * gradient fill, so the two shades show as a two-pixel border. getPadding adds room for the tail
 * on the side it points to.
 */
package com.galvibex.anim;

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

   private int bubbleShadeColor1                  = 0x3C8A8B90;
   private int bubbleShadeColor2                  = 0xFF8A8B90;

   private int strokeColor;

   private int gradientStartColor;
   private int gradientEndColor;
   private int triangleTopOffset;
   private int triangleSize = 10;
   private int triangleHeight = 15;
   private int ipadding = 6; //inner padding
   private int height = 100;
   private int width = 100;
   private boolean invertDirection = false;

   private Paint paint;
   private Paint paintBG1;
   private Paint paintBG2;

   private Path path;
   private Path pathInnerShade;
   private Path pathOuterShade;

   public BubbleDrawable(int trianglesize,
                         int ipadding,
                         int strokeColor,
                         int gradientStartColor,
                         int gradientEndColor,
                         int bubbleShadeColor) {

      triangleSize = trianglesize;
      // The tail's height is twice its width and it starts one tail-width below the top; with size
      // 10 that is 20 high, starting 10 down.
      triangleHeight = (int) (trianglesize * 2);
      triangleTopOffset = trianglesize*1;
      this.ipadding = ipadding;

      this.strokeColor = strokeColor;

      this.gradientEndColor = gradientEndColor;
      this.gradientStartColor = gradientStartColor;

      setShadeColor(bubbleShadeColor);

   }

   public BubbleDrawable(int trianglesize,
                         int ipadding,
                         int strokeColor,
                         int gradientStartColor,
                         int gradientEndColor,
                         int bubbleShadeColor,
                         boolean invertDirection) {

      triangleSize = trianglesize;
      triangleHeight = (int) (trianglesize * 2);
      triangleTopOffset = trianglesize*1;
      this.ipadding = ipadding;

      this.strokeColor = strokeColor;

      this.gradientEndColor = gradientEndColor;
      this.gradientStartColor = gradientStartColor;
      this.invertDirection = invertDirection;

      setShadeColor(bubbleShadeColor);
   }

   private void setShadeColor(int shadecolor) {
      // Keeps the RGB of the given colour and forces the alpha: 0x123456 becomes 0x3C123456 for
      // the outer shade and 0xFF123456 for the inner one.
      bubbleShadeColor1 = shadecolor & 0xFFFFFF | 0x3C000000;
      bubbleShadeColor2 = shadecolor & 0xFFFFFF | 0xFF000000;

   }

   private void initPaint() {

   }

   @Override
   public void setBounds(Rect bounds) {
      Log.i("BackgroundDrawable", bounds.toShortString());
      // The superclass delegates to the four-int overload, so this path also clears the cached
      // path and paint.
      super.setBounds(bounds);
   }

   @Override
   public int getOpacity() {
      // Translucent because the outer shade colour has alpha 0x3C.
      return PixelFormat.TRANSLUCENT;
   }

   @Override
   public void setBounds(int left, int top, int right, int bottom) {
      // Only right and bottom are kept, so the outline is built in coordinates starting at 0,0.
      this.height = bottom;
      this.width = right;
      // Nulling both forces draw to rebuild the outline and the gradient, which spans the new
      // height.
      path = null;
      paint = null;
      super.setBounds(left, top, right, bottom);
   }

   @Override
   public boolean getPadding(Rect padding) {
      if (invertDirection) {
         // The extra triangleSize of padding goes on the side where the tail is drawn.
         padding.set(ipadding, ipadding, ipadding + triangleSize, ipadding);
      } else {
         padding.set(triangleSize + ipadding, ipadding, ipadding, ipadding);
      }

      return true;
   }

   private Path calculatePath(int inset) {

      final int radius = 3;
      final int radiusPercent = radius * 2;

      final Path path = new Path();

      // With size 10, radius 3 and inset 0, the tail runs from (10,33) to its tip at (0,23), then
      // to (10,13), then up the left side to (10,3).
      path.moveTo(triangleSize + inset, triangleTopOffset + triangleHeight + radius + inset);
      path.lineTo(inset, triangleTopOffset + triangleHeight / 2 + radius + inset);
      path.lineTo(triangleSize + inset, triangleTopOffset + radius + inset);
      path.lineTo(triangleSize + inset, radius + inset);

      // The corner arcs start at 180, 270, 360 and 90 degrees, each sweeping 90, and round the
      // corners clockwise from top left with radius 3.
      path.arcTo(new RectF(triangleSize + inset, 0 + inset, triangleSize + radiusPercent + inset, 0 + radiusPercent + inset), 180, 90);

      path.lineTo(width - radius - inset, inset);
      path.arcTo(new RectF(width - radiusPercent - inset, 0 + inset, width - inset, 0 + radiusPercent + inset), 270, 90);

      path.lineTo(width - inset, height - radius - inset);
      path.arcTo(new RectF(width - radiusPercent - inset, height - radiusPercent - inset, width - inset, height - inset), 360, 90);

      path.lineTo(triangleSize + radius + inset, height - inset);
      path.arcTo(new RectF(triangleSize + inset, height - radiusPercent - inset, triangleSize + radiusPercent + inset, height - inset), 90, 90);


      path.lineTo(triangleSize + inset, triangleTopOffset + triangleHeight + radius + inset);


      // Mirroring about x = 0 and then shifting right by width moves the tail to the right edge
      // while keeping the shape inside the bounds.
      if (invertDirection) {
         final Matrix mat = new Matrix();
         mat.preScale(-1, 1);
         path.transform(mat);
         path.offset(width, 0);

      }

      return path;

   }

   public void draw(Canvas canvas) {

      // Paints are created on the first draw after construction or a bounds change; the gradient
      // runs from top to the stored height.
      if (paint == null) {
         paint = new Paint();
         paint.setStyle(Paint.Style.FILL);

         paint.setShader(new LinearGradient(0, 0, 0, height, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));

         paintBG1 = new Paint();
         paintBG1.setColor(bubbleShadeColor1);

         paintBG2 = new Paint();
         paintBG2.setColor(bubbleShadeColor2);

      }

      if (path == null) {
         pathOuterShade = calculatePath(0);
         pathInnerShade = calculatePath(1);
         path = calculatePath(2);
      }

      // Drawing order matters: each later path is one pixel smaller and covers the centre of the
      // one before, leaving a 1 px ring of each shade.
      canvas.drawPath(pathOuterShade, paintBG1);
      canvas.drawPath(pathInnerShade, paintBG2);
      canvas.drawPath(path, paint);

   }

   public void setAlpha(int alpha) {
   }

   public void setColorFilter(ColorFilter cf) {
   }
}
