/*
 * Supplies OAuth consumer credentials from shared preferences. A non-empty value stored under the
 * theme key wins; otherwise the value under a fixed fallback key is returned, or a built-in
 * default if that key is absent too.
 */
package com.galvibex.oauth;

import android.content.Context;

import com.solronex.net.oauth.OAuthKeys;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.ui.themes.ApkTheme;

public class Keys extends OAuthKeys{

	UberSocialPreferences settings;
	
	public Keys(Context ctx){
		settings = new UberSocialPreferences(ctx);
	}
	
	@Override
	public String getConsumerKey() {

		String themeKey = settings.getPreferences().getString(ApkTheme.THEME_CONSUMER_KEY, "");
		// An empty string means the theme stored nothing.
		if (!themeKey.equals(""))
			return themeKey;
		else
			return settings.getPreferences().getString("consumerKey2", "YOUR_CONSUMER_KEY");
	}

	@Override
	public String getConsumerSecret() {
		String themeSecret = settings.getPreferences().getString(ApkTheme.THEME_CONSUMER_SECRET, "");
		if (!themeSecret.equals(""))
			return themeSecret;
		else
			return settings.getPreferences().getString("consumerSecret2", "YOUR_CONSUMER_SECRET");	
	}
}
