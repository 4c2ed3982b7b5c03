/*
 * Shows the text behind a link passed as the intent's data. onStart shows the spinner, records a
 * Flurry page view and event, and starts ViewTask, which fetches the text through TwitlongerApi
 * off the UI thread. onPostExecute then puts the text, a deleted notice or a connection-failed
 * message into textView and hides the spinner. Without intent data, the activity finishes at once.
 */
package com.galvibex;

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
import com.galvibex.misc.TwitlongerApi;

public class TwitlongerViewer extends Activity {
	static final String TAG = "TwitLongerpreview";

	public static final int PROGRESS_UPDATE = 18888;
	
	ProgressBar actvitySpinner;
	Handler mHandler;
	Uri myUri;
	TextView textView;
	TextView statusView;
	/**
	 * Set while a fetch runs; showSpinner(false) clears it.
	 */
	boolean isUpdating = false; // by default we will not update
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_textpreview);
		
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		textView = (TextView)findViewById(R.id.webView);
		statusView = (TextView) findViewById(R.id.status_view);
		myUri= getIntent().getData();
		mHandler = new Handler();
	}

	public void showSpinner(boolean param) {
		try {
			if (param) {
				setProgressBarVisibility(param);
				actvitySpinner.setProgress(0);
				actvitySpinner.setVisibility(View.VISIBLE);
			} else {
				isUpdating = false;
				setProgressBarVisibility(param);
				actvitySpinner.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		showSpinner(true);
		isUpdating = true;
		textView.setVisibility(View.VISIBLE);
		
		super.onStart();
		 
		FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);
		FlurryAgent.onPageView();
		FlurryAgent.onEvent("/preview/twitlonger");
		
		if (getIntent().getData() != null) {
			new ViewTask().execute(getIntent().getData());
		} else {
			finish();
		}
	}
	
	/**
	 * our main async class for api request
	 *
	 */
	public class ViewTask extends AsyncTask<Uri, String, String> {
		/**
		 * this part will do the work 
		 */
		@Override
		protected String doInBackground(Uri... params) {
			Uri uri = params[0];
			String harmless_html = null;
			// Any exception leaves the result null, which onPostExecute shows as a connection
			// failure.
			try {
				harmless_html = TwitlongerApi.get(uri.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return harmless_html;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// this part will happen in UI (main) thread and shows the message
			
			if (result != null) {
				// A response equal to the requested URI is taken to mean the message was deleted;
				// for example, if fetching a link returns that same link as text,
				// twitlonger_message_deleted is shown.
				if (myUri.toString().equals(result)) {
					textView.setText(R.string.twitlonger_message_deleted);
				} else {
					textView.setText(result);
				}
			} else {
				textView.setText(R.string.alert_connection_failed_sentence);
			}
			// Hides the spinner and clears isUpdating in every branch.
			showSpinner(false);
		};
	}
}
