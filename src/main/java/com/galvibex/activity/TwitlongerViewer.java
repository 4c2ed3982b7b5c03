/*
 * Shows the text of a long message whose address arrives as the launching intent's data Uri.
 * onCreate binds the views and keeps that Uri. Each onStart shows the spinner, opens an analytics
 * session and runs ViewTask, or finishes when there is no Uri. ViewTask fetches off the main
 * thread, using the TMI client when the address contains "tmi.me" and the Twitlonger client
 * otherwise. It then writes the message or an error into the text view and hides the spinner, and
 * onStop closes the analytics session opened in onStart.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.GalvibexCustomization;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.legacytasks.TMIApi;
import com.galvibex.net.legacytasks.TwitlongerApi;
import com.solronex.async.AsyncTask;

/**
 * Builds and displays a twitlonger message; really simple
 *
 */

public class TwitlongerViewer extends Activity {

    /*
     * Storage for the spinner state
     */
    boolean spinnerVisible = false;

    TextView messageView;

    Handler handler;

    TextView statusView;

    Uri sourceUri;

    ProgressBar spinner;

    public static final int PROGRESS_UPDATE = 18888;

    /**
     * Main create handler
     *
     * @param icicle
     */

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main_textpreview);
        spinner = (ProgressBar) findViewById(R.id.activityspinner);
        messageView = (TextView) findViewById(R.id.webView);
        statusView = (TextView) findViewById(R.id.status_view);
        // Kept so the fetched reply can later be compared with the address it came from.
        sourceUri = getIntent().getData();
        handler = new Handler();
    }

    /**
     * Main on start. If our Uri is attached, fires ViewTask for the message. If not, closes.
     */

    @Override
    protected void onStart() {
        // onStart runs on every return to the foreground, so the spinner is shown again and the
        // message is fetched again each time.
        showSpinner(true);
        spinnerVisible = true;
        messageView.setVisibility(View.VISIBLE);
        super.onStart();
        AnalyticsHelper.startSession(this, GalvibexCustomization.FLURRY_APP_KEY);
        AnalyticsHelper.onPageView("/preview/twitlonger");
        try {
            if (getIntent().getData() != null) {
                new ViewTask().execute(getIntent().getData());
            } else {
                finish();
            }
        } catch (Exception e) {
            // Any failure while starting the task closes the screen rather than leaving the
            // spinner running with nothing to show.
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.endSession(this);
    }


    public void showSpinner(final boolean bool) {
        // View errors are only printed, so a failed toggle never crashes the activity.
        try {
            if (bool) {
                setProgressBarVisibility(true);
                spinner.setProgress(0);
                spinner.setVisibility(View.VISIBLE);

            } else {
                spinnerVisible = false;
                setProgressBarVisibility(false);
                spinner.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grab the message that's been sent along with our intent and show it.
     */

    public class ViewTask extends AsyncTask<Uri, String, String> {

        @Override
        protected String doInBackground(Uri... params) {
            // Only the first Uri is used, and the "tmi.me" match is a plain substring test
            // anywhere in the full address.
            Uri uri = params[0];
            String res = null;
            try {
                if (uri.toString().contains("tmi.me")) {
                    res = new TMIApi().get(uri.toString());
                } else {
                    res = new TwitlongerApi().get(uri.toString());
                }
            } catch (Exception e) {
                // A failed fetch leaves res null, which onPostExecute reports as a connection
                // failure.
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String msg) {
            // A null result means the fetch failed, so an error is shown in place of the text.
            if (msg != null) {
                // A reply equal to the source address itself is treated as a deleted message
                // rather than shown as text.
                if (sourceUri.toString().equals(msg)) {
                    messageView.setText(R.string.twitlonger_message_deleted);
                } else {
                    messageView.setText(msg);
                }
            } else {
                messageView.setText(R.string.alert_connection_failed_sentence);
            }
            showSpinner(false);
        }

    }
}
