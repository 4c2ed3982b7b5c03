package com.galvibex.ui.themes;

/**
 * Tells which themes the discovery pages are drawn for: the built-in ones.
 */
public class ThemeSupport {

	/**
	 * True for the number of a built-in theme, false for 0 (an installed theme package).
	 */
	public static boolean isSupported(int themeId) {
		return themeId >= 1 && themeId <= UberSocialThemeFactory.builtinThemes.length;
	}
}
