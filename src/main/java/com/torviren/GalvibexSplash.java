/*
 * Shows the launch screen with a setup button and sends the user to GalvibexClient with the action
 * "login". A button click, or the Enter, unknown or down key, goes through handleClick, which
 * first requires the EULA to be accepted. If the EULA has not been accepted, the EULA dialog is
 * shown; accepting stores the acceptance, records the current time as the last direct-message
 * check and opens the client, while cancelling closes the splash. The layout and the click
 * listener are set in onResume, so they are rebuilt each time the activity returns to the
 * foreground.
 */
package com.torviren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.torviren.misc.TwitterApiPlus;

import java.util.GregorianCalendar;

public class GalvibexSplash extends Activity {
	ImageButton button = null;
	final String TAG = "TwidroydSplash";

	public GalvibexPreferences prefs;
	/**
	 * Dialog ids passed to showDialog through myShowDialog and resolved in onCreateDialog.
	 */
	static final int DIALOG_ERROR = 1;
	static final int DIALOG_SHOW_EULA = 2;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = new GalvibexPreferences(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Any other id reaches the final return of null, so no dialog is shown.
		switch (id) {
			case DIALOG_ERROR:
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setMessage(this.getText(R.string.alert_connection_failed)).setTitle(this.getText(R.string.dialog_title_error)).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				}).create();
				return dialog;

			case DIALOG_SHOW_EULA:
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.info_eula_title).setMessage(R.string.info_eula).setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Acceptance is stored before the client starts, so later calls to
						// handleClick skip the dialog.
						prefs.setEULAAcccept();

						//Set last DM check to now
						prefs.setLastDirectMessageCheck(TwitterApiPlus.getDB(GalvibexSplash.this), (new GregorianCalendar()).getTimeInMillis());

						// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing client
						// instance, and finish removes the splash from the back stack.
						Intent intent = new Intent(GalvibexSplash.this, GalvibexClient.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setAction("login");
						startActivity(intent);
						finish();
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Toast.makeText(GalvibexSplash.this, GalvibexSplash.this.getText(R.string.info_existing_app_no_eula_accept), Toast.LENGTH_LONG).show();
						GalvibexSplash.this.finish();
					}
				}).create();

				return dialog;

			default:
				dialog = null;
		}
		return null;
	}

	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume called");
		// The returned database is discarded; the call is made only for its side effect.
		TwitterApiPlus.getDB(this.getBaseContext());

		setContentView(R.layout.main_splash);

		ImageView logo = (ImageView) findViewById(R.id.logo);
		button = (ImageButton) findViewById(R.id.setup);

		button.setImageResource(R.drawable.button_setup);
		if (GalvibexCustomization.PREMIUM_ENABLE == true) {
			logo.setImageResource(R.drawable.ui_launch_pro);
		} else {
			logo.setImageResource(R.drawable.ui_launch_free);
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleClick();
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			handleClick();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sets the shared GalvibexActivity.isExiting flag and then closes the splash.
			GalvibexActivity.isExiting = true;
			finish();
			return true;
		} else {
			return false;
		}
	}

	private void handleClick() {
		if (!prefs.isEulaAccepted()) {
			myShowDialog(DIALOG_SHOW_EULA);
		} else {
			Intent intent = new Intent(GalvibexSplash.this, GalvibexClient.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction("login");
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Wraps showDialog so that a failure is only logged with the dialog id instead of propagating.
	 */
	public void myShowDialog(int id) {
		try {
			showDialog(id);
		} catch (Exception e) {
			Log.i(TAG, "Show dialog failed " + id);
		}
	}
}
