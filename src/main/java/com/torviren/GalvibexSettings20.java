/*
 * Builds the app's preferences screen from an XML resource, then adjusts it to the build flags in
 * GalvibexCustomization by removing, disabling or relabelling entries for custom, Samsung, free
 * and old-SDK builds. It fills the startup-list choice with lists read through a lazily cached
 * TwitterApiPlus. It also wires change listeners that warn when a restart is needed, guard the
 * external-storage switch, and keep the bit.ly login fields enabled only while that shortener is
 * selected. The fields bitlyUsername and bitlyPassword mirror the two text preferences, so the
 * password listener can check both values before it tries a login.
 */
package com.torviren;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.torviren.misc.ShortenLinks;
import com.torviren.misc.TwitterApiPlus;
import com.torviren.misc.TwitterApiWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class GalvibexSettings20 extends PreferenceActivity {
	/**
	 * Name of the shared-preferences file that getStringValue reads.
	 */
	public static final String PREFS_NAME = "GalvibexPrefs";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String HOSTNAME = "192.168.253.102:3000";

	public static final String KEY_IS_TRACKING_ENABLED = "tracking_enabled";
	public static final String KEY_ACTIVE_TRACK_ID = "track_id";

	public static final String KEY_ENABLE_AUTOSYNC = "automatic_synchronisation";
	public static final String KEY_ENABLE_SYNCINTERVAL = "synchronisation_interval";
	public static final String KEY_GPS_EMABLED = "my_preference";

	ListPreference applaunchlist_preference;
	EditTextPreference bitly_password_preference;
	String bitlyPassword;
	EditTextPreference bitly_username_preference;
	String bitlyUsername;
	ListPreference fontsize_preference;
	public GalvibexPreferences prefs;
	ListPreference theme_preference;
	ListPreference url_shortener_preference;
	String old_settings = "";
	public static String TAG = "PreferencesView";
	/**
	 * Cached API object, null until getCachedApi first builds it, and rebuilt there whenever its
	 * database is found closed.
	 */
	TwitterApiPlus capi = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before every findPreference call below, since they all look up preferences
		// inflated from this resource; most results are used without a null check.
		addPreferencesFromResource(R.xml.preferences_pro);

		//Remove options not used in custom builds
		if (GalvibexCustomization.IS_CUSTOM_BUILD) {
			PreferenceCategory part = (PreferenceCategory) this.findPreference("pref_videophoto");
			Preference part2 = (Preference) this.findPreference("enable_media_captions");
			part.removePreference(part2);

			PreferenceCategory notfiCategory = (PreferenceCategory) this.findPreference("preference_category_notifications");
			notfiCategory.removePreference(this.findPreference("limit_to_100_chars"));
		}

		//Samsung custom build
		if (GalvibexCustomization.IS_SAMSUNG_CUSTOM) {
			PreferenceCategory notfiCategory = (PreferenceCategory) this.findPreference("preference_category_notifications");
		}

		//Disable link explorer on 1.6 and below
		if (GalvibexCustomization.SDK_COMPAT_VERSION <= 4) {
			PreferenceScreen screen = (PreferenceScreen) this.findPreference("pref_link_explorer_settings");
			screen.setEnabled(false);
			screen.setSummary(R.string.feature_not_available_on_this_device);
		}

		//SDCard preference handling
		this.findPreference("other_externalStorage").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only turning the option on is checked; turning it off is always accepted.
				if ((Boolean) newValue == true) {
					boolean ok = true;
					//Refuse when a plain file named /sdcard/data is in the way
					File testm = new File("/sdcard/data");
					// Returning false rejects the change, so the stored value stays off; a
					// directory at that path passes because isFile is false for directories.
					if (testm.isFile()) {
						Toast.makeText(GalvibexSettings20.this, R.string.alert_sdcard_data_file_exists, Toast.LENGTH_LONG).show();
						ok = false;
					}
					return ok;
				} else return true;
			}
		});

		//Disable pro-only features in the free build
		if (!GalvibexCustomization.PREMIUM_ENABLE) {
			((ListPreference) this.findPreference("image_provider2")).setEntries(R.array.image_provider_list);
			((ListPreference) this.findPreference("image_provider2")).setEntryValues(R.array.image_provider_values);

			// Each pro-only entry stays visible but is disabled, and its summary is replaced with
			// the pro-only notice.
			this.findPreference("always_show_merged_view").setEnabled(false);
			this.findPreference("always_show_merged_view").setSummary(R.string.info_only_available_pro);
			this.findPreference("disable_hover_buttons").setEnabled(false);
			this.findPreference("disable_hover_buttons").setSummary(R.string.info_only_available_pro);
			this.findPreference("invert_background").setEnabled(false);
			this.findPreference("invert_background").setSummary(R.string.info_only_available_pro);
			this.findPreference("refresh_on_shake").setEnabled(false);
			this.findPreference("refresh_on_shake").setSummary(R.string.info_only_available_pro);

			this.findPreference("video_provider").setEnabled(false);
			this.findPreference("video_provider").setSummary(R.string.info_only_available_pro);
			this.findPreference("ui_skin").setEnabled(false);
			this.findPreference("ui_skin").setSummary(R.string.info_only_available_pro);
			this.findPreference("pref_multiaccountsettings").setEnabled(false);
			this.findPreference("pref_multiaccountsettings").setSummary(R.string.info_only_available_pro);
		}

		//Samsung custom build fixes
		if (GalvibexCustomization.IS_SAMSUNG_CUSTOM) {
			this.findPreference("notifications_preference").setEnabled(false);
			this.findPreference("is_always_refresh").setEnabled(false);
		}


		applaunchlist_preference = (ListPreference) this.findPreference("default_list_for_startup");
		if (applaunchlist_preference != null) {
			// This call may create prefs and the API on first use; the lists come from
			// DBgetSubscribedTwitterLists.
			Iterator<TwitterApiWrapper.TwitterList> iter = getCachedApi().DBgetSubscribedTwitterLists().iterator();
			ArrayList<CharSequence> list_entries = new ArrayList<CharSequence>();
			ArrayList<CharSequence> list_values = new ArrayList<CharSequence>();
			while (iter.hasNext()) {
				TwitterApiWrapper.TwitterList acc = iter.next();
				// The label reads as owner@name, for example owner x and list y give "x@y", while
				// the stored value is the list URI.
				list_entries.add(acc.getListowner() + "@" + acc.getListname());
				list_values.add(acc.getUri());
			}
			//Process lists
			if (list_entries.size() == 0) {
				applaunchlist_preference.setSummary(R.string.dialogtitle_selectlist_no_lists);
				applaunchlist_preference.setEnabled(false);
				this.findPreference("enable_list_on_startup").setEnabled(false);
				this.findPreference("enable_list_on_startup").setSummary(R.string.dialogtitle_selectlist_no_lists);
			}
			// The arrays are set even when they are empty, so any entries defined in the XML are
			// replaced.
			applaunchlist_preference.setEntries(TwitterApiPlus.arrayList2charsequence(list_entries));
			applaunchlist_preference.setEntryValues(TwitterApiPlus.arrayList2charsequence(list_values));
			// The summary shows the stored value, which is the list URI and not the owner@name
			// label.
			if (list_entries.size() > 0) applaunchlist_preference.setSummary(applaunchlist_preference.getValue());

			applaunchlist_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning true lets the framework persist newValue; the summary is updated
					// first so it matches the saved value.
					preference.setSummary((CharSequence) newValue);
					return true;
				}
			});
		}

		url_shortener_preference = (ListPreference) findPreference("urlshortener_provider");
		bitly_username_preference = (EditTextPreference) findPreference("bitly.login");
		bitly_password_preference = (EditTextPreference) findPreference("bitly.apikey");

		// theme_preference and fontsize_preference are assigned only in premium builds and stay
		// null otherwise.
		if (GalvibexCustomization.PREMIUM_ENABLE) {
			theme_preference = (ListPreference) findPreference("ui_skin");
			fontsize_preference = (ListPreference) findPreference("ui_fontsize");

			//Alert change needs restart
			theme_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Toast.makeText(GalvibexSettings20.this, R.string.info_change_restart_needed, Toast.LENGTH_LONG).show();
					return true;
				}
			});

			if (findPreference("disable_swipe_gesture") != null) {
				findPreference("disable_swipe_gesture").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Toast.makeText(GalvibexSettings20.this, R.string.info_change_restart_needed, Toast.LENGTH_LONG).show();
						return true;
					}
				});
			}

			//Alert change needs restart
			fontsize_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Toast.makeText(GalvibexSettings20.this, R.string.info_change_restart_needed, Toast.LENGTH_LONG).show();
					return true;
				}
			});

			//Alert change needs restart
			findPreference("is_avatars_disabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Toast.makeText(GalvibexSettings20.this, R.string.info_change_restart_needed, Toast.LENGTH_LONG).show();
					return true;
				}
			});

			//Alert change needs restart
			findPreference("invert_background").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Toast.makeText(GalvibexSettings20.this, R.string.info_change_restart_needed, Toast.LENGTH_LONG).show();
					return true;
				}
			});
		}

		// Seeds the mirrored fields from stored text, so a password change can be checked against
		// a username saved in an earlier session.
		bitlyUsername = bitly_username_preference.getText();
		bitlyPassword = bitly_password_preference.getText();

		/**
		 *	Link shortener provider
		 **/

		url_shortener_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			// The change is always accepted; only the value "bit.ly" enables the two login fields,
			// and any other provider disables them.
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

		//store username / password for bit.ly

		bitly_username_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary((String) newValue);
				// The username is saved without verification; the login is checked only when the
				// password changes.
				bitlyUsername = (String) newValue;
				return true;
			}
		});

		bitly_password_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue != null) preference.setSummary((String) newValue);
				boolean success = false;
				String password = (String) newValue;
				bitlyPassword = password;
				// An empty username or password makes the listener return false, so the framework
				// does not store the new password.
				if (bitlyUsername == null || bitlyUsername.length() <= 0 || password == null || password.length() <= 0) {
					Toast.makeText(GalvibexSettings20.this, GalvibexSettings20.this.getText(R.string.please_enter_bitly_username), Toast.LENGTH_LONG).show();
					return false;
				} else {
					Toast.makeText(GalvibexSettings20.this, GalvibexSettings20.this.getText(R.string.acccount_verifiying), Toast.LENGTH_LONG).show();
					try {
						// The check runs synchronously inside the listener; its result only
						// chooses which toast and summary appear, because the verified path, the
						// unverified path and the exception path all set success to true.
						boolean good_login = ShortenLinks.verfiyBitlyLogin(bitlyUsername, password);
						if (good_login == true) {
							Toast.makeText(GalvibexSettings20.this, GalvibexSettings20.this.getText(R.string.acccount_verified), Toast.LENGTH_LONG).show();
							success = true;
						} else {
							Toast.makeText(GalvibexSettings20.this, GalvibexSettings20.this.getText(R.string.cant_verify_bitly_acccount), Toast.LENGTH_LONG).show();
							bitly_password_preference.setSummary(GalvibexSettings20.this.getText(R.string.acccount_not_verified));
							success = true;
						}
					} catch (Exception ex) {
						Log.i("Bitly", "Verification failed: " + ex.toString());
						ex.printStackTrace();
						success = true;
					}
				}
				return success;
			}
		});

		// Applies the same enable rule as the provider listener to the stored value, since that
		// listener fires only on later changes.
		if (url_shortener_preference.getValue().toString().equals("bit.ly")) {
			bitly_username_preference.setEnabled(true);
			bitly_password_preference.setEnabled(true);
			// Summaries are replaced only for non-empty stored text; otherwise the summary from
			// the XML stays.
			if (bitly_username_preference.getText() != null && bitly_username_preference.getText().length() > 0) bitly_username_preference.setSummary(bitly_username_preference.getText());
			if (bitly_password_preference.getText() != null && bitly_password_preference.getText().length() > 0) bitly_password_preference.setSummary(bitly_password_preference.getText());
		} else {
			bitly_username_preference.setEnabled(false);
			bitly_password_preference.setEnabled(false);
		}
	}

	public void onContentChanged() {
		super.onContentChanged();
		Log.i(TAG, "onContentChanged");
	}

	public String getStringValue(String key) {
		// Returns an empty string when the key is absent from the PREFS_NAME file.
		return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(key, "");
	}

	/**
	 * Reuses capi only while the database returned by getDB is open; otherwise a new instance is
	 * built. On the null path prefs is created first, because setTwitterApi reads the maximum
	 * tweet count from it.
	 */
	public TwitterApiPlus getCachedApi() {
		if (capi != null) {
			if (TwitterApiPlus.getDB(this.getBaseContext()).isOpen()) {
				return capi;
			} else {
				setTwitterApi();
				return capi;
			}
		} else {
			//Make sure it is not null
			if (prefs == null) this.prefs = new GalvibexPreferences(this);
			if (capi == null) setTwitterApi();
			return capi;
		}
	}

	public void setTwitterApi() {
		// Requires prefs to be non-null; getCachedApi ensures this before its first call.
		capi = new TwitterApiPlus(this, prefs.getMaxTweets());
	}
}
