package com.peldaro.android.library.image.filtering;

/**
 * One pixel's channels, each 0..255. Actions fill one and hand it back (see CheapFilter.getRGBData).
 */
public class RGB {
	public int r, g, b, a;

	public RGB() {
	}

	public RGB(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}
