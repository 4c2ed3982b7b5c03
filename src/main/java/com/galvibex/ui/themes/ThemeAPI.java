/*
 * Downloads, stores and applies themes described as remote key/value specifications, and styles
 * menubar views from the saved theme settings. A RemoteConfiguration is built from a theme id or
 * URL. Its download() saves the specification, parses it into configurationValues, and fetches the
 * referenced images and ringtone into a local cache while rewriting those values to cache paths;
 * it then reports through onSuccess or onError. apply() must follow a successful download: it
 * copies the allowed keys into SharedPreferences, fills in derived colors, marks the theme as in
 * use and reports the activation to the theme server on a separate thread. The static helpers read
 * UberSocialPreferences to color menubar text and to size the menubar icon.
 */
package com.galvibex.ui.themes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvibex.activity.GalvibexClearCache;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.util.SimpleMD5;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.themes.TwidroydTheme;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ThemeAPI {

	public static final String API_ENDPOINT ="http://theme-api.example";
	/**
	 * ThemeAdapter appends the numeric user id to this prefix to fetch that user's own and
	 * bookmarked themes.
	 */
	public static final String CUSTOM_THEME_ENDPOINT =API_ENDPOINT+"/u/";
	public static final String ACTIVATE_THEME_ENDPOINT = CUSTOM_THEME_ENDPOINT+"activate";
	
	public static final String LOCAL_CUSTOM_THEME_CACHE = "custom_theme_cache.json"; //location is UberSocialPreferences.imageCachePath

	// the settings a theme specification may set; apply leaves every other key alone
	private static final List<String> THEME_KEYS = Arrays.asList("theme_name", "theme_description",
			UberSocialPreferences.THEME_TWEET_LAYOUT, UberSocialPreferences.THEME_BUTTONSET, UberSocialPreferences.THEME_GLOBAL_COLOR,
			UberSocialPreferences.THEME_BACKGROUND_IMAGE, UberSocialPreferences.THEME_DISPLAY_ICON, UberSocialPreferences.THEME_BACKGROUND_LOGO,
			"background_color", "text_color", "tweet_small_text_color", "tweet_link_color", "tweet_username_color",
			"menubar_text_color", "menubar_shadow_color", "ringtone");
	
	/**
	 * Tells the theme server which theme the account switched to by posting its username, user id
	 * and the theme id; apply() passes the last path segment of the configuration URL as the id.
	 */
	public static void activateTheme(TwitterAccount account,String theme_id){
		Map<String, String> vars = HttpTransport.asMap("username",account.getUsername(),
				  	 "userid",	account.getUser_id(),
				  	 "themeid",theme_id);
		HttpTransport.apiPostStatic(ACTIVATE_THEME_ENDPOINT, vars, null, null);
	} 
	
	
	/**
	 * 
	 * assigns text color and shadow color to menubar TextViews
	 */
	public static void assignCustomMenuBarTextColor(UberSocialPreferences prefs, TextView upperTextView,
			TextView lowerTextView) {
		// One try covers both steps, so an unparsable text color also skips the shadow color;
		// either TextView may be null and is then left unchanged.
		try {
			if (prefs.isCustomMenuBarTextColor()){
				int parsed_color = Color.parseColor(prefs.getCustomMenuBarTextColor());
				if (upperTextView != null)
					upperTextView.setTextColor(parsed_color);
				if (lowerTextView != null)
					lowerTextView.setTextColor(parsed_color);
			}
			
			if (prefs.isCustomMenuBarShadowColor()){
				int parsed_color = Color.parseColor(prefs.getCustomMenuBarShadowColor());
				if (upperTextView != null)
					upperTextView.setShadowLayer(0.1f, -1, 2, parsed_color);
				if (lowerTextView != null)
					lowerTextView.setShadowLayer(0.1f, -1, 2, parsed_color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * assigns an user selected image as icon in menubar,
	 * scaled to a height of 80dp
	 */
	public static void assignRemoteIcon(final Context ctx,
			UberSocialPreferences prefs, ImageView userIconImageView) {
		try {
			if (userIconImageView != null && prefs.getRemoteIcon() != null) {
				userIconImageView.setImageURI(Uri.parse(prefs.getRemoteIcon()));
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Only the image bounds are decoded, which fills outWidth and outHeight without
				// loading pixels; the ImageView itself loads the picture from the URI set above.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(prefs.getRemoteIcon(), o);

				// The target height is 80dp in pixels and the width keeps the aspect ratio: at
				// density 2.0 px is 160, and a 100x200 image gives dif 0.8 and px2 80.
				int px = (int) (80.0f * ctx.getResources()
						.getDisplayMetrics().density),
						px2;
				float dif = 1.0f * px / o.outHeight;

				px2 = (int) (o.outWidth * dif);

				LinearLayout.LayoutParams dim = new LinearLayout.LayoutParams(px2, px);
				dim.gravity = Gravity.LEFT | Gravity.TOP;
				userIconImageView.setLayoutParams(dim);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void handleTitleBarBackgroundThemeAssignment(Context ctx,
			UberSocialPreferences prefs, View title_layout) {
		if (prefs == null || title_layout == null) {
		} else {

			if (prefs.hasRemoteBackground()) {
			}
		}
	}

	/**
	 * 
	 * 
	 * Helper clas that handles the downloading of the theme specification,
	 * relevant bitmaps and applying everything.
	 * 
	 * 
	 */
	public static abstract class RemoteConfiguration {

		private final String TAG = "ThemeAPI";
		private static final String DEFAULT_CONFIGURATION_PATH = "http://vendor.example/config/";
		/**
		 * Holds the key/value pairs parsed from the specification; after download() the entries
		 * for remote_icon, main_background, display_icon and ringtone hold local cache paths
		 * instead of remote URLs, or are removed if their download failed.
		 */
		HashMap<String, String> configurationValues = new HashMap<String, String>();
		Uri remoteConfigurationUrl;
		String remoteThemeName;
		String remoteThemeDescription;
		String theme_id;
		Context ctx;

		public RemoteConfiguration(Context ctx,String downloadUrl ) {
			if (!downloadUrl.startsWith("http") && !downloadUrl.startsWith("file://")) {
				remoteConfigurationUrl = Uri
						.parse(DEFAULT_CONFIGURATION_PATH
								+ downloadUrl);
			} else {
				remoteConfigurationUrl = Uri.parse(downloadUrl);
			}
			this.ctx=ctx;
		}

		
		/**
		 * downloads the theme specification from given url.
		 * 
		 */
		public void download() {
			// The specification is saved under its last path segment, so two URLs ending in the
			// same segment share one local file.
			final String localConfigurationFile = (GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + remoteConfigurationUrl
					.getLastPathSegment());
			
			Log.i(TAG,"Uri before download: "+remoteConfigurationUrl);
			
			new HttpTransport.SaveResourceToLocalStorageTask(ctx, remoteConfigurationUrl.toString(),
					localConfigurationFile , HttpTransport.asMap("User-Agent", "theme-client","Accept","application/json")) {

				// downloads external specified object from remote theme specification 
				public void downloadExternalResource(String keyname) {
					String finalURL;
					// Keys absent from the specification are skipped; otherwise the file is cached
					// under themeCachePath plus the MD5 of its remote URL, so the same URL always
					// maps to the same file.
					if (configurationValues.containsKey(keyname)) {
						finalURL = UberSocialPreferences.themeCachePath
								+ SimpleMD5.MD5(configurationValues.get(keyname));

						final String downloadedKey = keyname;
						HttpTransport.SaveResourceToLocalStorageTask t = new HttpTransport.SaveResourceToLocalStorageTask(ctx,
								configurationValues.get(keyname), finalURL,HttpTransport.asMap("Accept","application/json")) {
							@Override
							public void onDownloadComplete(String targetFileLocation) {
							}
							@Override
							public void onDownloadError(Exception ex) {
								ex.printStackTrace();
								configurationValues.remove(downloadedKey);
							}};
						// The value is switched to the local path before the task starts, so a
						// failure's remove in onDownloadError comes after it and drops the key
						// rather than leaving a path to a missing file.
						configurationValues.put(keyname, finalURL);
						t.start();
						// Waiting for each task keeps the four fetches sequential and leaves
						// configurationValues settled before onSuccess reports the theme.
						try {
							t.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// triggered after downloading the main theme preference
				@Override
				public void onDownloadComplete(final String targetFileLocation) {
					Log.i(TAG, "Configuration Download complete");
					try {
						FileInputStream instream = new FileInputStream(targetFileLocation);
						String jsonString = HttpTransport.toString(instream);						

						try {
							JSONArray values = new JSONArray(jsonString);
							Log.i(TAG, "Json Config: " + values.toString());
							// The specification is a JSON array of objects with key and value
							// strings; entries missing either are skipped silently, and a repeated
							// key keeps its last value.
							for (int i = 0; i < values.length(); i++) {
								try {
									configurationValues.put(values
											.getJSONObject(i).getString("key"),
											values.getJSONObject(i).getString(
													"value"));
								} catch (Exception e) {
								}
							}
							
							// Reached only if parsing succeeded; a JSONException or a missing file
							// reports onError and returns without calling onSuccess.
							downloadExternalResource("remote_icon");
							downloadExternalResource("main_background");
							downloadExternalResource("display_icon");
							downloadExternalResource("ringtone");
						} catch (JSONException e) {
							e.printStackTrace();
							onError(RemoteConfiguration.this,e);
							return;
						}
					} catch (FileNotFoundException e) {
						onError(RemoteConfiguration.this,e);
						return;
					}

					// Name and description fall back to "Unknown Theme" and an empty string when
					// the specification omits them.
					if (configurationValues.containsKey("theme_name")) {
						remoteThemeName = configurationValues.get("theme_name");
					} else {
						remoteThemeName = "Unknown Theme";
					}

					if (configurationValues.containsKey("theme_description")) {
						remoteThemeDescription = configurationValues
								.get("theme_description");
					} else {
						remoteThemeDescription = "";
					}
					
					String displayIcon = null;
					
					// display_icon is read after remote_icon, so when both are present
					// display_icon is the one reported.
					if (configurationValues.containsKey("remote_icon")) {
						displayIcon = configurationValues
								.get("remote_icon");
					}
					if (configurationValues.containsKey("display_icon")) {
						displayIcon = configurationValues
								.get("display_icon");
					}

				
					onSuccess(RemoteConfiguration.this,remoteThemeName,remoteThemeDescription,displayIcon);
				}
			}.start();
		}		

		/**
		 * applies the downloaded theme configuration to the preferences and activates it
		 */
		public void apply(final UberSocialApplication application) {
			// Expects download() to have filled configurationValues; with an empty map only the
			// unset and derived-color steps below change anything.
			SharedPreferences settings = application.getPrefs().getPreferences();
			SharedPreferences.Editor edit_settings = settings.edit();
			String value;
			for (String k : configurationValues.keySet()) {
				if (!k.equals("is_premium") && THEME_KEYS.contains(k)) {
					value = configurationValues.get(k).toString();
					// Literal true and false become booleans and everything else a string; the
					// text null is first written and then removed in the same editor, so that key
					// ends up deleted.
					if (value.equals("true") || value.equals("false")) {
						edit_settings.putBoolean(k, value.equals("true"));
					} else {
						edit_settings.putString(k, value);
					}
					if (value.equals("null")) {
						edit_settings.remove(k);
					}
				}
			}
			// unset background
			if (!configurationValues.containsKey("main_background")) {
				edit_settings.putString("main_background", null);
			}
			// unset icon
			if (!configurationValues.containsKey("remote_icon")) {
				edit_settings.putString("remote_icon", null);
			}
			// derive missing colors from the global and background colors
			try {
				// A missing link color is computed from global_color and background_color and
				// stored as the hex of the ARGB int, so opaque red becomes "#ffff0000"; if either
				// source color is absent or unparsable, parseColor throws and the key is left
				// unset.
				if (!configurationValues.containsKey("tweet_link_color")) {
					edit_settings.putString(
							"tweet_link_color",
							"#"
									+ Integer
											.toHexString(TwidroydTheme
													.calculateLinkColor(
															Color.parseColor(configurationValues
																	.get("global_color")),
															Color.parseColor(configurationValues
																	.get("background_color")))));
				}
			} catch (Exception e) {
			}
			try {
				// The username color uses the same derivation as the link color, so both come out
				// equal when neither is specified.
				if (!configurationValues.containsKey("tweet_username_color")) {
					edit_settings.putString(
							"tweet_username_color",
							"#"
									+ Integer
											.toHexString(TwidroydTheme
													.calculateLinkColor(
															Color.parseColor(configurationValues
																	.get("global_color")),
															Color.parseColor(configurationValues
																	.get("background_color")))));
				}
			} catch (Exception e) {
			}
			try {
				if (!configurationValues.containsKey("tweet_small_text_color")) {
					// Color.DKGRAY is 0xFF444444, stored as "#ff444444".
					edit_settings.putString("tweet_small_text_color","#"+ Integer.toHexString(Color.DKGRAY));
				}
			} catch (Exception e) {
			}

			// commit writes synchronously, so the theme values are stored before the theme-source
			// settings below are reset.
			edit_settings.commit();

			application.getPrefs().resetThemeApkTheme();
			application.getPrefs().resetThemeOauthKeys();
			application.getPrefs().setWeAreNowUsingTwidroydThemeFactoryTheme();

			// Activation is a network request, so it runs on its own thread; local file:
			// configurations are never reported, and any failure is only printed.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (!remoteConfigurationUrl.toString().startsWith("file:"))
							activateTheme(	application.getCachedApi().getDefaultAccount(),remoteConfigurationUrl.getLastPathSegment());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();

		}
		
		/**
		 * Called from the download callback when the specification file cannot be read or is not a
		 * JSON array.
		 */
		public abstract void onError(RemoteConfiguration remoteConfiguration, Exception e);
		/**
		 * Called after parsing and the resource downloads, with the theme name, the description
		 * and the icon's cache path, which is null when neither icon key survived.
		 */
		public abstract void onSuccess(RemoteConfiguration remoteConfiguration, String remote_name,String remote_description, String display_icon);
	}
}
