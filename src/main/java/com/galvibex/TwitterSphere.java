package com.galvibex;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterException;

/**
 * TwitterSphere, from the grid menu: the links that are talked about now, as the cached API reads
 * them from the TwitterSphere feed, shown as a list of links. A tapped link opens in the browser.
 */
public class TwitterSphere extends Activity {

	ProgressBar actvitySpinner;
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_twittersphere);

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		webView = (WebView) findViewById(R.id.webview);

		actvitySpinner.setVisibility(View.VISIBLE);
		new LoadTask().execute();
	}

	/**
	 * Reads the feed off the main thread; a failed read leaves the result null.
	 */
	class LoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				return TwitterApiPlus.getInstance().getTwitterSphere();
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String html) {
			actvitySpinner.setVisibility(View.GONE);
			if (html == null) {
				Toast.makeText(TwitterSphere.this, R.string.alert_connection_failed, Toast.LENGTH_LONG).show();
				return;
			}
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}
}
