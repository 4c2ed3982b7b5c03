/*
 * A theme already present on the device: it keeps all remote theme fields and adds a package name
 * and a drawable icon, which getIconDrawable returns in place of the base class's null.
 */
package com.galvibex.ui.themes.themelisttypes;

import android.graphics.drawable.Drawable;

public class InstalledTheme extends UberSocialRemoteTheme {
	private String themePackageName;
	private Drawable iconDrawable;

	public InstalledTheme(String id, String name, String description,String icon,
			String theme_url,String creator,boolean offical,String themePackageName,Drawable iconDrawable) {
		super(id, name, description, icon, theme_url,creator,offical);
		this.themePackageName = themePackageName;
		this.iconDrawable = iconDrawable;
	}
	
	public String getThemePackageName() {
		return themePackageName;
	}

	public void setThemePackageName(String themePackageName) {
		this.themePackageName = themePackageName;
	}
	
	@Override
	public Drawable getIconDrawable() {
		return iconDrawable;
	}
}
