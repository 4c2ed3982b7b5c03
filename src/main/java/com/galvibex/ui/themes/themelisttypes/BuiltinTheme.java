/*
 * Holds one built-in theme entry for a theme list, and its constructor looks up the entry's name
 * and UberSocialTheme in UberSocialThemeFactory. An id of zero or less skips that lookup and
 * leaves name and theme null, so getIconDrawable needs a positive id. getThemePackageName answers
 * with the numeric id as text and never reads the themePackageName field.
 */
package com.galvibex.ui.themes.themelisttypes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.galvibex.ui.themes.UberSocialTheme;
import com.galvibex.ui.themes.UberSocialThemeFactory;

public class BuiltinTheme {

	public BuiltinTheme(String id, int builtinThemeId, String display_icon) {
		this.id = id;
		this.icon = display_icon;
		this.display_icon = display_icon;
		this.builtinThemeId = builtinThemeId;
		this.description = "";

		// built-in theme ids are 1-based indexes into the factory's theme list
		if (builtinThemeId > 0) {
			// Id 1 reads builtinThemes[0]; an id past the array's end throws
			// ArrayIndexOutOfBoundsException.
			this.name = UberSocialThemeFactory.builtinThemes[builtinThemeId - 1].getThemeName();
			this.theme = UberSocialThemeFactory.getTheme(builtinThemeId);

			themePackageName = UberSocialThemeFactory.builtinThemes[builtinThemeId - 1].getThemeName();
		}

	}

	public BuiltinTheme(String id, int builtinThemeId, String display_icon, String description) {
		this(id, builtinThemeId, display_icon);
		this.description = description;
	}

	public int getBuiltinThemeId() {
		return builtinThemeId;
	}

	public Drawable getIconDrawable(Context ctx) {
		return theme.getUberBarDrawable(ctx);
	}

	public String getName() {
		return name;
	}

	public String getThemePackageName() {
		// Example: builtinThemeId 3 returns "3".
		return String.valueOf(builtinThemeId);
	}

	public void setThemePackageName(String themePackageName) {
		this.themePackageName = themePackageName;
	}

	public String id;

	public String icon;

	public String display_icon;

	public String description;

	int builtinThemeId = 0;

	private String themePackageName;

	private String name;

	UberSocialTheme theme;
}
