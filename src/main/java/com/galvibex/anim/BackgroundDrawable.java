/*
 * Draws one bitmap as a horizontally scrolling strip near the bottom of a canvas. Each animate
 * call moves the strip left by 0.3 px and jumps back to 0 once the whole image is off screen, and
 * onDraw draws a second copy right after the first to fill the gap that opens on the right.
 */
package com.galvibex.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class BackgroundDrawable {

   private Bitmap img;
   private float coordX = 0;
   private int id,imageWidth,imageHeight;
   /**
    * Shared by all instances: each constructor takes the current value as its id and increments
    * it.
    */
   private static int count = 1;
   private boolean goRight = true;
   private int width;
   /**
    * Distance in pixels between the bitmap's bottom edge and the canvas bottom.
    */
   private int bottomOffset = 100;

   public BackgroundDrawable(Context context, int resImage)
   {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inJustDecodeBounds = true;
      img = BitmapFactory.decodeResource(context.getResources(), resImage);
      id = count;
      count++;

      imageWidth = img.getWidth();
      imageHeight = img.getHeight();
   }

   public void setBottomMargin(int size){
      bottomOffset = size;
   }

   public static int getCount() {
      return count;
   }

   public int getX(){
      return (int)coordX;
   }

   public int getX2(){
      return (int)(coordX+imageWidth);
   }

   public void onDraw(Canvas canvas) {
      canvas.drawBitmap(img, getX(), canvas.getHeight() - imageHeight-bottomOffset, null);
      // Second copy at x + imageWidth, drawn only when it starts inside the canvas: with width 400
      // and x = -100 it is drawn at 300.
      if( getX2()>0 && getX2()<canvas.getWidth())
         canvas.drawBitmap(img, getX2(), canvas.getHeight() - imageHeight-bottomOffset, null);
   }

   public void setWidth(int width){
      this.width=width;
   }

   public void animate(){

      // speed is -1, so while goRight is true coordX decreases by 0.3 per call.
      int speed = -1;
      if(goRight)
         coordX += speed*0.3F;
      else
         coordX -= speed*0.3F;

      // The reset happens only after the image's right edge passes 0, e.g. width 400 resets after
      // x drops below -400.
      if(coordX+imageWidth<0) {
         coordX=0;
      }
   }
}
