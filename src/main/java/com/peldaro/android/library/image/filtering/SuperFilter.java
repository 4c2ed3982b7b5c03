package com.peldaro.android.library.image.filtering;

import android.graphics.Bitmap;

/**
 * The filter the app works with: a CheapFilter whose bitmap is what FilterTemplate made of it.
 */
public class SuperFilter extends CheapFilter {

	public SuperFilter(Bitmap b) {
		super(b);
	}

	public SuperFilter(int[] pixels, int width, int height) {
		super(pixels, width, height);
	}
}
