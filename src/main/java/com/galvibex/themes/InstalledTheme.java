package com.galvibex.themes;

import android.graphics.drawable.Drawable;

/**
 * A theme already installed on the device as its own package; its icon comes from that package
 * instead of a remote image.
 */
public class InstalledTheme extends TwidroydRemoteTheme {
	private final String themePackageName;
	private final Drawable iconDrawable;

	public InstalledTheme(String id, String name, String description, String icon,
			String theme_url, String creator, boolean offical, String themePackageName, Drawable iconDrawable) {
		super(id, name, description, icon, theme_url, creator, offical);
		this.themePackageName = themePackageName;
		this.iconDrawable = iconDrawable;
	}

	public String getThemePackageName() {
		return themePackageName;
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}
}
