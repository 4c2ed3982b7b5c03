/*
 * Asks the user to confirm, then clears cached data in the background and closes. onStart shows
 * the confirmation dialog. Yes starts ClearCacheTask, while No or the Cancel button just finish
 * the activity. The task shows the feedback layout, resets the in-memory image cache, deletes
 * files under the configuration and image cache directories, calls createNoMediaFile and then
 * clearall on the cached API, and reports success with a toast.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velratra.android.ui.ImageCache;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.GalvibexPreferences;
import com.galvibex.helper.UberSocialPreferences;

import java.io.File;

public class GalvibexClearCache extends Activity {

	static final String TAG = "TwidroydClearCache";

	/**
	 * Where downloaded configuration is stored; UberSocialPreferences.checkThemeCacheDir sets it.
	 */
	public static String POSTUP_CONFIGURATION_STORAGE_LOCATION = UberSocialPreferences.getImageCachePath() + "/solronex/configuration/";

	/**
	 * Single-use AsyncTask. onPreExecute and onPostExecute run on the UI thread and doInBackground
	 * runs on a worker thread. failed is written by the worker and read afterwards in
	 * onPostExecute.
	 */
	private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
		private boolean failed = false;

		@Override
		protected Void doInBackground(Void... params) {
			Log.i(TAG, "Clear Cache Started");

			// The outer catch records a failure, so onPostExecute shows the toast only when
			// clearing succeeded, and closes the screen in either case.
			try {

				TwitterApiPlus api = UberSocialApplication.getApp(
						GalvibexClearCache.this).getCachedApi();
				ImageCache.reset();

				// Delete Internal Cache
				try {
					// Each directory gets its own try, so a failure deleting one still lets the
					// other directory, createNoMediaFile and clearall run.
					deleteFilesInDirectory(new File(
							POSTUP_CONFIGURATION_STORAGE_LOCATION));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Delete external cache
				try {
					deleteFilesInDirectory(new File(
							GalvibexPreferences.imageCachePath));
				} catch (Exception e) {
					e.printStackTrace();
				}

				GalvibexPreferences.createNoMediaFile();

				api.clearall();
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();

			}
			return null;
		}

		/**
		 * Recursively deletes plain files under path but leaves every directory in place. Files
		 * named .nomedia are kept, as is any file whose absolute path contains themeCachePath.
		 * listFiles returns null for a missing path or a non-directory, so such a path does
		 * nothing.
		 */
		public void deleteFilesInDirectory(File path) {
			File[] files = path.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteFilesInDirectory(file);
					} else {
						if (!file.getName().equals(".nomedia")
								&& !file.getAbsoluteFile().toString()
										.contains(
												UberSocialPreferences.themeCachePath)) {
							file.delete();
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			LinearLayout feedback = (LinearLayout) GalvibexClearCache.this
					.findViewById(R.id.userfeedback);
			feedback.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void arg0) {
			if (!failed) Toast.makeText(getBaseContext(),
					getText(R.string.info_cache_cleared), Toast.LENGTH_LONG)
					.show();
			GalvibexClearCache.this.finish();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_clearcache);

		Button b = (Button) findViewById(R.id.cancel);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// showDialog caches the dialog by id, so each start of the activity brings back the same
		// confirmation.
		myShowDialog(0);
	}

	/**
	 * Wraps showDialog so an exception from it is logged instead of ending the activity.
	 */
	public void myShowDialog(int id) {
		try {
			showDialog(id);
		} catch (Exception e) {
			Log.i(TAG, "Show dialog failed " + id);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// The id is ignored; every id gets the same confirmation dialog.
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(GalvibexClearCache.this)
				.setIcon(android.R.drawable.ic_dialog_info).setTitle(
						R.string.pref_clearcache).setMessage(
						R.string.dialog_are_you_sure).setPositiveButton(
						R.string.alert_dialog_n_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// A fresh task is made for each press, since an AsyncTask instance
								// can execute only once.
								ClearCacheTask task = new ClearCacheTask();
								task.execute();
								return;
							}
						})
				.setNegativeButton(R.string.alert_dialog_n_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								GalvibexClearCache.this.finish();
								return;
							}
						}).create();
		return alertDialog;
	}
}
