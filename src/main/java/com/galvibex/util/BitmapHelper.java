/*
 * Scales a bitmap to a given height with one factor on both axes, keeping the aspect ratio, with
 * filtering on.
 */
package com.galvibex.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapHelper {

	public static Bitmap resizeProportional(Bitmap hiresBitmap, int height)
	{
		Bitmap resizedBitmap = null;
		float scale;
		
		int width = hiresBitmap.getWidth();
		int h = hiresBitmap.getHeight();
		
		// Example: height 200 from an 800 px source gives 0.25.
		scale = ((float)height/(float)h);
		
		Matrix matrix = new Matrix(); 
		// resize the bit map
		matrix.postScale(scale, scale); 
		// recreate the new Bitmap
		resizedBitmap = Bitmap.createBitmap(hiresBitmap, 0, 0,width, h, matrix, true);

		return resizedBitmap;
		
	}
	
	
}
