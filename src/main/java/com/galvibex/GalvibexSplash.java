/*
 * Shows the launch screen and sends the user on to GalvibexClient. Each resume rebuilds the layout
 * and picks the pro or free logo. The setup button and a few keys call handleClick, which shows
 * the EULA dialog until GalvibexPreferences reports it accepted. Accepting stores that flag and a
 * last direct-message check time. Both paths then start the client with the "login" action and
 * finish this screen.
 */
package com.galvibex;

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

import com.galvibex.misc.TwitterApiPlus;

import java.util.GregorianCalendar;

/**
 * Launch screen. The setup button or keys show the EULA until it is accepted, then open
 * GalvibexClient with the "login" action.
 */
public class GalvibexSplash extends Activity {
	final String TAG = "TwidroydSplash";

	public GalvibexPreferences prefs;
	ImageButton button = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		prefs = new GalvibexPreferences(this);
	}

	/**
	 * These ids are passed to showDialog; onCreateDialog builds the matching dialog, and for any
	 * other id it returns null.
	 */
	static final int DIALOG_ERROR = 1;
	static final int DIALOG_SHOW_EULA = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ERROR: {
			dialog = new AlertDialog.Builder(GalvibexSplash.this).setIcon(R.drawable.alert_dialog_icon).setMessage(getText(R.string.alert_connection_failed))
					.setTitle(getText(R.string.dialog_title_error)).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						// OK does nothing beyond the dialog's default dismissal.
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			return dialog;
		}

		case DIALOG_SHOW_EULA: {
			dialog = new AlertDialog.Builder(GalvibexSplash.this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.info_eula_title).setMessage(R.string.info_eula)
					.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
						// Stores acceptance so later clicks go straight to the client, and records
						// the current time in milliseconds through setLastDirectMessageCheck,
						// using the database from TwitterApiPlus.getDB.
						public void onClick(DialogInterface dialog, int whichButton) {
							prefs.setEULAAcccept();
							prefs.setLastDirectMessageCheck(TwitterApiPlus.getDB(GalvibexSplash.this), new GregorianCalendar().getTimeInMillis());
							// CLEAR_TOP removes any activities above an existing GalvibexClient in
							// the task, and finish removes the splash itself.
							Intent twitter_intent = new Intent(GalvibexSplash.this, GalvibexClient.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							twitter_intent.setAction("login");
							startActivity(twitter_intent);
							finish();
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						// Declining closes the splash without recording anything, so the EULA is
						// shown again next time.
						public void onClick(DialogInterface dialog, int whichButton) {
							Toast.makeText(GalvibexSplash.this, getText(R.string.info_existing_app_no_eula_accept), Toast.LENGTH_LONG).show();
							finish();
						}
					}).create();
			return dialog;
		}

		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume called");
		// The database handle is requested before the layout is set, and the returned value is not
		// kept.
		TwitterApiPlus.getDB(getBaseContext());
		// The layout and click listener are rebuilt on every resume, not only once in onCreate.
		setContentView(R.layout.main_splash);
		ImageView logo = (ImageView) findViewById(R.id.logo);
		button = (ImageButton) findViewById(R.id.setup);
		button.setImageResource(R.drawable.button_setup);

		if (GalvibexCustomization.PREMIUM_ENABLE) {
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back marks GalvibexActivity.isExiting and closes the screen, while unknown, Enter and
		// D-pad down act like a button press. Other keys return false without calling super, so
		// they are reported as unhandled.
		boolean result = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			GalvibexActivity.isExiting = true;
			finish();
			result = true;
			break;

		case KeyEvent.KEYCODE_UNKNOWN:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			handleClick();
			result = true;
			break;
		}

		return result;
	}

	private void handleClick() {
		if (!prefs.isEulaAccepted()) {
			myShowDialog(DIALOG_SHOW_EULA);
		} else {
			Intent i = new Intent(this, GalvibexClient.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setAction("login");
			startActivity(i);
			finish();
		}
	}

	public void myShowDialog(int id) {
		// A failure in showDialog is caught and only logged with the dialog id, so the screen
		// stays open with no dialog.
		try {
			showDialog(id);
		} catch(Exception e) {
			Log.i(TAG, "Show dialog failed "+id);
		}
	}
}
