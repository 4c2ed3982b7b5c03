/*
 * Shows the full text behind a TwitLonger link that arrives as the intent's data URI. onStart
 * shows the spinner, reports the page view to Flurry and starts a ViewTask. The task fetches the
 * text off the main thread through TwitlongerApi.get; on the UI thread it then writes the text or
 * the error into textView and hides the spinner. If the intent has no data URI, the activity
 * finishes instead. isUpdating is set when loading starts and cleared when the spinner is hidden.
 */
package com.torviren;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.torviren.misc.TwitlongerApi;

public class TwitlongerViewer extends Activity {
	static final String TAG = "TwitLongerpreview";
	ProgressBar actvitySpinner;
	public static final int PROGRESS_UPDATE = 18888;
	Handler mHandler;
	TextView statusView;
	TextView textView;
	Uri myUri;
	boolean isUpdating = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_textpreview);
		this.actvitySpinner = (ProgressBar) this.findViewById(R.id.activityspinner);
		this.textView = (TextView) this.findViewById(R.id.webView);
		this.statusView = (TextView) this.findViewById(R.id.status_view);

		myUri = getIntent().getData();
		mHandler = new Handler();
	}

	/**
	 * true resets the progress to 0 and shows the spinner; false hides it and clears isUpdating.
	 * Exceptions are only printed.
	 */
	public void showSpinner(boolean status) {
		try {
			if (status == true) {
				this.setProgressBarVisibility(true);
				this.actvitySpinner.setProgress(0);
				this.actvitySpinner.setVisibility(ProgressBar.VISIBLE);
			} else {
				isUpdating = false;
				this.setProgressBarVisibility(false);
				this.actvitySpinner.setVisibility(ProgressBar.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		showSpinner(true);
		isUpdating = true;
		textView.setVisibility(View.VISIBLE);
		super.onStart();

		//Flurry report on startup
		FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);
		FlurryAgent.onPageView();
		FlurryAgent.onEvent("/preview/twitlonger");

		//Start task to load the message text
		if (getIntent().getData() != null) {
			// A new task starts on every onStart, so returning to the activity fetches the text
			// again.
			new ViewTask().execute(new Uri[] { this.getIntent().getData() });
		} else {
			this.finish();

		}
	}

	public class ViewTask extends AsyncTask<Uri, String, String> {
		Exception error;

		public ViewTask() {
		}

		/**
		 * Only the first URI is used; on failure the exception is kept in error and null is passed
		 * on to onPostExecute.
		 */
		protected String doInBackground(Uri... uris) {
			Uri url = uris[0];
			try {
				return TwitlongerApi.get(url.toString());
			} catch (Exception ex) {
				error = ex;
				ex.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			// When the fetch fails (null), the spinner is hidden and the error is shown.
			if (result != null) {
				// A result equal to the requested URI is treated as a deleted message; for
				// example, requesting U and getting back U shows the deleted-message string.
				if (myUri.toString().equals(result)) {
					textView.setText(R.string.twitlonger_message_deleted);
				} else {
					textView.setText(result);
				}
				showSpinner(false);
			} else {
				// error is null when get returned null without throwing, and in that case the view
				// shows empty text.
				textView.setText(error != null ? error.toString() : "");
				showSpinner(false);
			}
		}
	}
}
