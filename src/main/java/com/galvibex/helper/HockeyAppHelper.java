/*
 * Registers the HockeyApp crash manager for an activity, tagging reports with the default Twitter
 * account's username and turning off automatic crash upload.
 */
package com.galvibex.helper;

import android.app.Activity;

import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.model.twitter.TwitterAccount;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class HockeyAppHelper {

	public static void setup(Activity act, UberSocialApplication application) {
		TwitterAccount defaultAccount = null;
		// Any failure while reading the cached account leaves it null, so the listener falls back
		// to the library's default user ID.
		try {
			defaultAccount = application.getCachedApi().getDefaultAccount();
		} catch (Exception ignored) {
		}

		final TwitterAccount finalAccount = defaultAccount;
		CrashManagerListener listener = new CrashManagerListener() {
			@Override
			public String getUserID() {

				return finalAccount != null ? finalAccount.getUsername() : super.getUserID();
			}
			@Override
			public boolean shouldAutoUploadCrashes() {
				return false;
			}
		};
		CrashManager.register(act, GalvibexCustomization.HOCKEYAPP_KEY, listener);
	}


}
