/*
 * Configures the app's settings screen and guards some of its values. onCreate loads the
 * preference tree, trims it to the build flags, then attaches change listeners. A listener that
 * returns false leaves the stored value unchanged, and one that returns true lets it be saved. The
 * startup-list choice is filled from subscribed lists read through getCachedApi, which lazily
 * creates the GalvibexPreferences and TwitterApiPlus instances kept in the prefs and capi fields.
 * The bit.ly username is cached in a field so that the password listener can check both
 * credentials together, with the network check on a background thread.
 */
package com.galvibex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.galvibex.misc.ShortenLinks;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings screen built from preferences_pro. Items are removed, disabled or relabelled according
 * to the GalvibexCustomization build flags, and several listeners show a restart notice or check
 * input before the value is stored.
 */
public class GalvibexSettings20 extends PreferenceActivity {
	public final static String HOSTNAME = "192.168.253.102:3000";
	public final static String KEY_ENABLE_SYNCINTERVAL = "synchronisation_interval";
	public final static String KEY_ENABLE_AUTOSYNC = "automatic_synchronisation";
	public final static String KEY_ACTIVE_TRACK_ID = "track_id";
	public final static String KEY_GPS_EMABLED = "my_preference";
	public static String TAG = "PreferencesView";
	public final static String KEY_IS_TRACKING_ENABLED = "tracking_enabled";
	public final static String KEY_USERNAME = "username";
	public final static String KEY_PASSWORD = "password";
	/**
	 * Name of the SharedPreferences file read by getStringValue, which differs from the default
	 * file that a PreferenceActivity's items write to.
	 */
	public static final String PREFS_NAME = "GalvibexPrefs";
	String old_settings = "";
	ListPreference applaunchlist_preference;
	ListPreference theme_preference;
	ListPreference fontsize_preference;
	String bitlyUsername; // cached bitly username & pass
	String bitlyPassword; // for verification
	EditTextPreference bitly_username_preference;
	EditTextPreference bitly_password_preference;
	ListPreference url_shortener_preference;
	/**
	 * Created on first use by getCachedApi; setTwitterApi reads it, so it must be set before that
	 * call.
	 */
	public GalvibexPreferences prefs;
	/**
	 * Null until getCachedApi first runs, and replaced there when its database is found closed.
	 */
	TwitterApiPlus capi = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any findPreference call below, since every lookup searches this inflated
		// tree; a key missing from the resource gives null, and most of the lookups below are
		// dereferenced without a check.
		addPreferencesFromResource(R.xml.preferences_pro);
		// i think this code will be needed only for custom builds
		
		if (GalvibexCustomization.IS_CUSTOM_BUILD) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("pref_videophoto");
			Preference pref = findPreference("enable_media_captions");
			cat.removePreference(pref);

			PreferenceCategory notification_cat = (PreferenceCategory) findPreference("preference_category_notifications");
			Preference notification_cat_pref = findPreference("limit_to_100_chars");
			notification_cat.removePreference(notification_cat_pref);
		} 

		if (GalvibexCustomization.IS_SAMSUNG_CUSTOM) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("preference_category_notifications");
		}

		// *** code related to Link Explorer
		if (GalvibexCustomization.SDK_COMPAT_VERSION <= 4) {
			PreferenceScreen pScreen = (PreferenceScreen) findPreference("pref_link_explorer_settings");
			pScreen.setEnabled(false);
			pScreen.setSummary(R.string.feature_not_available_on_this_device);			
		}
		// ***

		Preference directInternalPref = findPreference("other_externalStorage");
		// Refuses to turn external storage on when /sdcard/data exists as a regular file;
		// returning false keeps the old value and only a toast is shown. A directory at that path,
		// or no entry at all, passes, and turning the option off is not checked.
		directInternalPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean result = (Boolean) newValue;

				if (result) {
					File f = new File("/sdcard/data");
					if (f.isFile()) {
						Toast.makeText(GalvibexSettings20.this, R.string.alert_sdcard_data_file_exists, Toast.LENGTH_LONG).show();
						return false;
					}
				}
				return true;
			}
		});

		// *** if Premium is disabled setup some aestetic stuff too
		if (!GalvibexCustomization.PREMIUM_ENABLE) {
			findPreference("always_show_merged_view").setEnabled(false);
			findPreference("always_show_merged_view").setSummary(R.string.info_only_available_pro);

			findPreference("disable_hover_buttons").setEnabled(false);
			findPreference("disable_hover_buttons").setSummary(R.string.info_only_available_pro);

			findPreference("invert_background").setEnabled(false);
			findPreference("invert_background").setSummary(R.string.info_only_available_pro);

			findPreference("refresh_on_shake").setEnabled(false);
			findPreference("refresh_on_shake").setSummary(R.string.info_only_available_pro);

			findPreference("video_provider").setEnabled(false);
			findPreference("video_provider").setSummary(R.string.info_only_available_pro);

			findPreference("ui_skin").setEnabled(false);
			findPreference("ui_skin").setSummary(R.string.info_only_available_pro);

			findPreference("pref_multiaccountsettings").setEnabled(false);

			findPreference("pref_multiaccountsettings").setSummary(R.string.info_only_available_pro);

			((ListPreference) findPreference("image_provider2")).setEntries(R.array.image_provider_list);
			((ListPreference) findPreference("image_provider2")).setEntryValues(R.array.image_provider_values);
		}

		// Runs after the premium block, so these two items are disabled on this build whatever
		// PREMIUM_ENABLE is.
		if (GalvibexCustomization.IS_SAMSUNG_CUSTOM) {
			findPreference("notifications_preference").setEnabled(false);
			findPreference("is_always_refresh").setEnabled(false);
		}
		
		/*
		 * fill the startup list choice from the subscribed lists; disable it if there are no saved lists
		 */
		applaunchlist_preference = ((ListPreference) findPreference("default_list_for_startup"));
		if (applaunchlist_preference != null) {
			ArrayList<CharSequence> list_entries = new ArrayList<CharSequence>();
			ArrayList<CharSequence> list_values = new ArrayList<CharSequence>();

			// Each subscribed list adds one label, shown as owner@name, and one stored value, its
			// URI; for example owner a and list b appear as a@b. Calling getCachedApi here sets up
			// the API the first time this screen opens.
			for (TwitterApiWrapper.TwitterList acc : getCachedApi().DBgetSubscribedTwitterLists()) {
				list_entries.add(acc.getListowner() + "@" + acc.getListname());
				list_values.add(acc.getUri());
			}

			// With no lists, the list choice and its enabling switch are both disabled; the
			// entries are still set below, as empty arrays.
			if (list_entries.size() == 0) {
				applaunchlist_preference.setSummary(R.string.dialogtitle_selectlist_no_lists);
				applaunchlist_preference.setEnabled(false);

				findPreference("enable_list_on_startup").setEnabled(false);
				findPreference("enable_list_on_startup").setSummary(R.string.dialogtitle_selectlist_no_lists);
			}

			applaunchlist_preference.setEntries(TwitterApiPlus.arrayList2charsequence(list_entries));
			applaunchlist_preference.setEntryValues(TwitterApiPlus.arrayList2charsequence(list_values));

			// The summary shows the stored value, which is the list URI and not the owner@name
			// label, and the listener keeps it that way by writing each new value as the summary.
			if (list_entries.size() > 0) applaunchlist_preference.setSummary(applaunchlist_preference.getValue());
			applaunchlist_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.setSummary((CharSequence) newValue);
					return true;
				}
			});
		}

		/* *** *** *** We will initialize stuff related to bitly api *** *** *** */
		url_shortener_preference = ((ListPreference) findPreference("urlshortener_provider"));
		// These three items are dereferenced later without null checks, so the resource must
		// contain them.
		bitly_username_preference = (EditTextPreference) findPreference("bitly.login");
		bitly_password_preference = (EditTextPreference) findPreference("bitly.apikey");

		/* *** *** *** Paid stuff    *** *** *** */
		if (GalvibexCustomization.PREMIUM_ENABLE) {
			theme_preference = ((ListPreference) findPreference("ui_skin"));
			fontsize_preference = ((ListPreference) findPreference("ui_fontsize"));

			theme_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Toast.makeText(GalvibexSettings20.this, R.string.info_change_restart_needed, Toast.LENGTH_LONG).show();
					return true;
				}
			});

			// Only this item is null-checked here, so the resource may leave it out.
			if (findPreference("disable_swipe_gesture") != null) {
				findPreference("disable_swipe_gesture").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Toast.makeText(GalvibexSettings20.this, R.string.info_change_restart_needed, Toast.LENGTH_LONG).show();
						return true;
					}
				});
			}

			fontsize_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Toast.makeText(GalvibexSettings20.this, R.string.info_change_restart_needed, Toast.LENGTH_LONG).show();
					return true;
				}
			});

			findPreference("is_avatars_disabled").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Toast.makeText(GalvibexSettings20.this, R.string.info_change_restart_needed, Toast.LENGTH_LONG).show();
					return true;
				}
			});

			findPreference("invert_background").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Toast.makeText(GalvibexSettings20.this, R.string.info_change_restart_needed, Toast.LENGTH_LONG).show();
					return true;
				}
			});
		}

		/* *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** */
		// cache the current bitly credentials
		bitlyUsername = bitly_username_preference.getText();
		bitlyPassword = bitly_password_preference.getText();
		// The credential fields are usable only when the chosen shortener is exactly "bit.ly"; any
		// other value disables both. The choice itself is always accepted.
		url_shortener_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (((String) newValue).equals("bit.ly")) {
					bitly_username_preference.setEnabled(true);
					bitly_password_preference.setEnabled(true);
				} else {
					bitly_username_preference.setEnabled(false);
					bitly_password_preference.setEnabled(false);
				}
				return true;
			}
		});

		// Keeps bitlyUsername current, so that a later password change is checked against the
		// newly entered username.
		bitly_username_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// update summary
				preference.setSummary((String) newValue);
				// update cached value
				bitlyUsername = (String) newValue;
				return true;// returning false will NOT allow the entry
			}
		});

		bitly_password_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue != null) {
					preference.setSummary((String) newValue);
				}

				boolean result = false;

				final String password = ((String) newValue);
				bitlyPassword = password;
				// now we will try to verify it via api
				if (bitlyUsername != null && bitlyUsername.length() > 0 && password != null && password.length() > 0) {
					Toast.makeText(GalvibexSettings20.this, getText(R.string.acccount_verifiying), Toast.LENGTH_LONG).show();
					// The check goes over the network, so it runs off the UI thread and reports back on it.
					new Thread(new Runnable() {
						public void run() {
							try {
								// The thread reads the bitlyUsername field when it runs, so it
								// uses whatever username is cached at that moment.
								final boolean verified = ShortenLinks.verfiyBitlyLogin(bitlyUsername, password);
								// Toasts and summary changes are posted back to the UI thread; a
								// failed check changes only the summary, and the stored password
								// stays accepted.
								runOnUiThread(new Runnable() {
									public void run() {
										if (verified) {
											Toast.makeText(GalvibexSettings20.this, getText(R.string.acccount_verified), Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(GalvibexSettings20.this, getText(R.string.cant_verify_bitly_acccount), Toast.LENGTH_LONG).show();
											bitly_password_preference.setSummary(getText(R.string.acccount_not_verified));
										}
									}
								});
							} catch (Exception e) {
								// An exception from the check is only logged, and no result toast
								// follows, so the user sees just the earlier verifying message.
								Log.i("Bitly", "Verification failed: " + e.toString());
								e.printStackTrace();
							}
						}
					}).start();
					result = true;// accepted before the check ends, whatever it finds, to enable app to work in offline mode too
				} else {
					Toast.makeText(GalvibexSettings20.this, getText(R.string.please_enter_bitly_username), Toast.LENGTH_LONG).show();
					result = false;
				}
				return result;// returning false will NOT allow the entry
			}
		});

		// Sets the starting enabled state to match the stored shortener, because the listener
		// above runs only on later changes. Summaries are replaced only by non-empty stored
		// credentials, so empty ones keep the resource's summary.
		if (url_shortener_preference.getValue().toString().equals("bit.ly")) {
			bitly_username_preference.setEnabled(true);
			bitly_password_preference.setEnabled(true);

			if (bitly_username_preference.getText() != null && bitly_username_preference.getText().length() > 0) {
				bitly_username_preference.setSummary(bitly_username_preference.getText());
			}

			if (bitly_password_preference.getText() != null && bitly_password_preference.getText().length() > 0) {
				bitly_password_preference.setSummary(bitly_password_preference.getText());
			}
		} else {
			bitly_username_preference.setEnabled(false);
			bitly_password_preference.setEnabled(false);
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		Log.i(TAG, "onContentChanged");
	}

	/**
	 * Reads from the GalvibexPrefs file. A missing key gives "".
	 */
	public String getStringValue(String key) {
		SharedPreferences properties = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return properties.getString(key, "");
	}

	/**
	 * Returns the shared API. On the first call it creates prefs, which setTwitterApi needs, and
	 * then builds capi. If capi exists but the database returned by TwitterApiPlus.getDB is not
	 * open, a new instance is built instead of reusing the old one.
	 */
	public TwitterApiPlus getCachedApi() {
		if (capi != null) {
			if (TwitterApiPlus.getDB(getBaseContext()).isOpen()) {
				return capi;
			} else {
				setTwitterApi();
				return capi;
			}
		} else {
			if (prefs == null) {
				prefs = new GalvibexPreferences(this);
			}

			if (capi == null) {
				setTwitterApi();
			}

			return capi;
		}
	}

	/**
	 * Replaces capi with a new instance sized by prefs.getMaxTweets(); prefs must be non-null,
	 * which getCachedApi ensures on its first call.
	 */
	public void setTwitterApi() {
		this.capi = new TwitterApiPlus(this, prefs.getMaxTweets());
	}
}
