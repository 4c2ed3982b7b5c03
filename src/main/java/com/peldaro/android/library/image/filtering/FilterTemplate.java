package com.peldaro.android.library.image.filtering;

/**
 * The ten ready-made effects of the filter picker, numbered 1 to 10. Effect 0 (and any other
 * number) leaves the picture as it is.
 */
public class FilterTemplate {

	/**
	 * Runs the effect on the filter's pixels and returns a new filter whose bitmap holds the
	 * result; the filter passed in keeps its original bitmap.
	 */
	public static SuperFilter effection(CheapFilter filter, int effect) {
		CheapFilter.Core core = filter.core;
		switch (effect) {
			case 1: core.grayScale(); break;
			case 2: core.sepia(); break;
			case 3: core.negative(); break;
			case 4: core.contrast(1.5f); break;
			case 5: core.brightness(40); break;
			case 6: core.saturation(1.6f); break;
			case 7: core.posterize(4); break;
			case 8: core.sharpen(); break;
			case 9: core.adjust(0.2f, 0f, -0.2f); break;
			case 10: core.threshold(128); break;
			default: break;
		}
		return new SuperFilter(filter.getCurrentImageData(), filter.getBitmap().getWidth(), filter.getBitmap().getHeight());
	}
}
