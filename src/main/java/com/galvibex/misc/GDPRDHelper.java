/*
 * Shows the GDPR consent dialog and writes the EU, consent-sent and data-collection preferences
 * for the choice made. Before writing, each button handler snapshots the current values into
 * static fields. revert() can then restore the state from just before the latest click.
 */
package com.galvibex.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;

public class GDPRDHelper {

	private static final UberSocialPreferences prefs = UberSocialApplication.getApp().getPrefs();

	/**
	 * Read at class load and refreshed by readPrefs(). revert() removes or sets the EU flag based
	 * on the state at the last snapshot.
	 */
	private static boolean lastContainsEUInfo = prefs.containsUserFromEU();
	private static boolean lastConsentSent = prefs.isConsentSent();
	private static boolean lastDataCollectionEnabled = prefs.getDataCollectionEnabled();
	private static boolean lastIsUserFromEU = prefs.isUserFromEU();

	/**
	 * Returns the stored "user is from EU" flag, false if it was never set.
	 */
	public static boolean isUserInEU() {
		Boolean aBoolean = prefs.isUserFromEU();
		return aBoolean != null && aBoolean;
	}

	private static void readPrefs() {
		lastContainsEUInfo = prefs.containsUserFromEU();
		lastConsentSent = prefs.isConsentSent();
		lastDataCollectionEnabled = prefs.getDataCollectionEnabled();
		lastIsUserFromEU = prefs.isUserFromEU();
	}

	public static void revert() {
		// If no EU entry existed at the snapshot, the key is removed rather than set to false, so
		// containsUserFromEU reads false again after reverting.
		if (!lastContainsEUInfo) {
			prefs.removeUserFromEU();
		} else {
			prefs.setIsUserFromEU(lastIsUserFromEU);
		}
		prefs.setConsentSent(lastConsentSent);
		prefs.setDataCollectionEnabled(lastDataCollectionEnabled);
	}

	/**
	 * Both buttons mark the user as from the EU and reset consent-sent to false; they differ only
	 * in the data-collection flag. Because the dialog is not cancelable, back and outside taps do
	 * not close it, and the caller's listeners run after the prefs are written.
	 */
	public static AlertDialog showDialog(Context context, final
	DialogInterface.OnClickListener onAcceptListener, final
										 DialogInterface.OnClickListener onDeclineListener, DialogInterface.OnDismissListener onDismissListener) {

		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.alert_gdpr_title)
				.setMessage(R.string.alert_gdpr_text)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Snapshotting before writing is what lets revert() undo this click.
						refreshPrefs();
						getPrefs3().setConsentSent(false);
						getPrefs3().setDataCollectionEnabled(true);
						getPrefs3().setIsUserFromEU(true);

						if (onAcceptListener != null) {
							onAcceptListener.onClick(dialog, which);
						}
					}
				})
				.setCancelable(false)
				.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						refreshPrefs();
						getPrefs3().setConsentSent(false);
						getPrefs3().setDataCollectionEnabled(false);
						getPrefs3().setIsUserFromEU(true);
						if (onDeclineListener != null) {
							onDeclineListener.onClick(dialog, which);
						}
					}
				})
				.setOnDismissListener(onDismissListener)
				.show();

		// The message view exists only after show(), so this lookup must follow it.
		// LinkMovementMethod makes links in the message text clickable.
		TextView textView = alertDialog.findViewById(android.R.id.message);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		return alertDialog;
	}

	/**
	 * Package-visible access to the shared preferences used by the button handlers.
	 */
	static UberSocialPreferences getPrefs3() {
		return prefs;
	}

	static void refreshPrefs() {
		readPrefs();
	}
}
