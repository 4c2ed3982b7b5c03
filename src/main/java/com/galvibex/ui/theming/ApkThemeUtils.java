/*
 * Lists installed packages whose name contains a fixed theme prefix and returns each as a pair of
 * subpackage suffix and application label. That suffix is the key for getThemeIcon, which puts the
 * prefix back on to find the same package and load its icon.
 */
package com.galvibex.ui.theming;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ApkThemeUtils {
	
	private static final String TAG = "ThemeUtils";

	public static final List<ThemeItem> getInstalledThemes(PackageManager packageManager) {
		List<ApplicationInfo> packages;
		List<ThemeItem> themes = new ArrayList<>();
		packages = packageManager.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.contains("com.ubersocial.theme")) {
				Log.d(TAG, packageInfo.packageName);
				// Skips the prefix and the separator after it, so "com.ubersocial.theme.dark"
				// yields "dark".
				String themeSubpackage = packageInfo.packageName.substring("com.ubersocial.theme".length() + 1);
				String themeName = packageManager.getApplicationLabel(packageInfo).toString();				
				ThemeItem theme = new ThemeItem(themeSubpackage, themeName);
				themes.add(theme);
			}
		}
		return themes;
	}
	
	public static Drawable getThemeIcon(String themeSubpackage, PackageManager manager) {
		// Stays null when no installed package has the rebuilt name, so callers get null rather
		// than an exception.
		Drawable d = null;
		try {
			d = manager.getApplicationIcon("com.ubersocial.theme." + themeSubpackage);
		} catch (PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
		}
		return d;
	}
	
	/**
	 * Holds the suffix that getThemeIcon needs, together with the package's label; neither can
	 * change after construction.
	 */
	public static class ThemeItem {
		private String themeSubpackage;
		private String themeName;
		
		public ThemeItem(String themeSubpackage, String themeName) {
			this.themeSubpackage = themeSubpackage;
			this.themeName = themeName;
		}
		
		public String getThemeSubpackage() {
			return themeSubpackage;
		}
		
		public String getThemeName() {
			return themeName;
		}
		
	}
}
