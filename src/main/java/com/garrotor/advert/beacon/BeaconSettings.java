package com.garrotor.advert.beacon;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.internal.HelperStaticPreferences;

public class BeaconSettings {
	// Preferences file name:
	private static final String PREFS_NAME = "verveapi_beacon";
	
	//Preference keys:
	private static final String KEY_BEACON_ENABLED = "GeofenceSettings.BeaconEnabled";
	/**
	 * Used while nothing is stored yet, so beacons count as enabled until setBeaconEnabled(false)
	 * is called.
	 */
	private static boolean defaultBeaconEnabled = true;
	
	
	/**
	 * Store the beacon enabled flag in shared preferences.
	 */
	public static void setBeaconEnabled(Context context, boolean enabled) {
		HelperStaticPreferences.storeBoolean(context, PREFS_NAME, KEY_BEACON_ENABLED, enabled);
	}

	/**
	 * Return the beacon enabled flag in shared preferences.
	 * @param context
	 *            Current context
	 * @return
	 */
	public static boolean isBeaconEnabled(Context context) {
		// Must use the same file name and key that setBeaconEnabled writes through
		// HelperStaticPreferences.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_BEACON_ENABLED, defaultBeaconEnabled);
	}

}
