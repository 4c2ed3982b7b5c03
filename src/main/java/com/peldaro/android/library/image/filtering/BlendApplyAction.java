package com.peldaro.android.library.image.filtering;

/**
 * Per-pixel action for CheapFilter.Blend.apply: combines the target's pixel (color) with the
 * filter's own pixel (control).
 */
public interface BlendApplyAction {
	RGB apply(RGB color, RGB control);
}
