package com.galvibex;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.themes.TwidroydTheme;
import com.galvibex.ui.themes.ApkTheme;
import com.galvibex.ui.themes.UberSocialTheme;
import com.galvibex.ui.themes.UberSocialThemeFactory;
import com.galvibex.ui.themes.sound.SoundThemePlayer;
import com.galvibex.ui.uberbar.SlideMenuSettings;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The application object: holds the preferences, the cached API and database access, the theme
 * and the other objects that screens, services and widgets share.
 */
public class UberSocialApplication extends Application {

	private static UberSocialApplication instance;

	/**
	 * Tab names the user came through, most recent on top; the back key walks it.
	 */
	public Stack<String> history = new Stack<String>();

	private UberSocialPreferences prefs;
	private TwitterApiPlus cachedApi;
	private UberSocialTheme theme;
	private String themeKey;
	private SoundThemePlayer soundThemePlayer;
	private SlideMenuSettings uberbarSettings;
	private SlideMenuHandler slideMenuHandler;

	/**
	 * Told when the slide menu starts to open or to close.
	 */
	public interface SlideMenuHandler {
		void onMenuOpening();

		void onMenuClosing();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static UberSocialApplication getApp() {
		return instance;
	}

	public static UberSocialApplication getApp(Context context) {
		return (UberSocialApplication) context.getApplicationContext();
	}

	public static UberSocialApplication from(Context context) {
		return getApp(context);
	}

	public static UberSocialApplication getInstance(Context context) {
		return getApp(context);
	}

	public static UberSocialApplication fromContext(Context context) {
		return getApp(context);
	}

	public synchronized UberSocialPreferences getPrefs() {
		if (prefs == null) {
			prefs = new UberSocialPreferences(this);
		}
		return prefs;
	}

	/**
	 * The user's settings: the same preferences as getPrefs().
	 */
	public UberSocialPreferences getSettings() {
		return getPrefs();
	}

	/**
	 * Reuses the API while its database is open, else builds a new one. The tweet limit is copied
	 * from the preferences each time.
	 */
	public synchronized TwitterApiPlus getCachedApi() {
		int maxTweets = getPrefs().getCacheSizeForTweets();
		if (cachedApi == null || !TwitterApiPlus.getDB(this).isOpen()) {
			cachedApi = new TwitterApiPlus(this, maxTweets);
		}
		cachedApi.setMaxTweets(maxTweets);
		return cachedApi;
	}

	public TwitterApiWrapper getTwitterApi() {
		return getCachedApi().getTwitterApi();
	}

	public TwitterAccount getAccount() {
		return getCachedApi().getAccount();
	}

	public TwitterAccount getAccountsByAccountId(int accountId) {
		return getCachedApi().getAccountsByAccountId(accountId);
	}

	public TwitterAccount getAccountByUserName(String userName) {
		return getCachedApi().getAccountByUserName(userName);
	}

	public List<User> DBgetFollowers() {
		return getCachedApi().DBgetFollowers();
	}

	/**
	 * True while no account is stored: the user browses without signing in.
	 */
	public boolean isAnonymousUser() {
		return getCachedApi().getAccounts().isEmpty();
	}

	/**
	 * The selected theme: a built-in one by its number, else the installed theme package. A theme
	 * package that is gone falls back to the default built-in theme.
	 */
	public synchronized UberSocialTheme getUberSocialTheme() {
		String selected = getPrefs().getSelectedTheme();
		if (theme == null || !selected.equals(themeKey)) {
			themeKey = selected;
			if (UberSocialTheme.isBuiltinTheme(selected)) {
				theme = UberSocialThemeFactory.getTheme(UberSocialTheme.getBuiltinThemeID(selected));
			} else {
				try {
					theme = new ApkTheme(selected, getPackageManager().getResourcesForApplication(ApkTheme.THEMES_BASE_PACKAGE + "." + selected));
				} catch (PackageManager.NameNotFoundException e) {
					theme = UberSocialThemeFactory.getTheme(UberSocialTheme.getBuiltinThemeID(UberSocialPreferences.DEFAULT_BUILTIN_THEME));
				}
			}
		}
		theme.overrideThemeConfigurationFromPreferences(getPrefs());
		return theme;
	}

	public TwidroydTheme getTwidroydTheme() {
		return new TwidroydTheme(getPrefs());
	}

	public String getYoutubeApiKey() {
		return GalvibexCustomization.YOUTUBE_API_KEY;
	}

	public SoundThemePlayer getSoundThemePlayer() {
		if (soundThemePlayer == null) {
			soundThemePlayer = new SoundThemePlayer(this, getPrefs());
		}
		return soundThemePlayer;
	}

	public SlideMenuSettings getUberbarSettings() {
		if (uberbarSettings == null) {
			uberbarSettings = new SlideMenuSettings(this, this);
		}
		return uberbarSettings;
	}

	/**
	 * Plays the theme's slide sounds as the menu opens and closes.
	 */
	public SlideMenuHandler getSlideMenuHandler() {
		if (slideMenuHandler == null) {
			slideMenuHandler = new SlideMenuHandler() {
				@Override
				public void onMenuOpening() {
					getSoundThemePlayer().playMenuSlideIn();
				}

				@Override
				public void onMenuClosing() {
					getSoundThemePlayer().playMenuSlideOut();
				}
			};
		}
		return slideMenuHandler;
	}

	/**
	 * Media sources for the video player. The cookies, name to value, go out in one Cookie header.
	 */
	public DataSource.Factory buildDataSourceFactory(TransferListener listener, HashMap<String, String> cookies) {
		DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
				.setUserAgent(Util.getUserAgent(this, getPackageName()))
				.setTransferListener(listener);
		if (cookies != null && !cookies.isEmpty()) {
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> entry : cookies.entrySet()) {
				if (cookie.length() > 0) {
					cookie.append("; ");
				}
				cookie.append(entry.getKey()).append('=').append(entry.getValue());
			}
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Cookie", cookie.toString());
			httpFactory.setDefaultRequestProperties(headers);
		}
		return new DefaultDataSourceFactory(this, listener, httpFactory);
	}
}
