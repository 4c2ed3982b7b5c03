package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page in the background for the ad web view and hands its HTML to the listener.
 */
public class AdWebViewLoadTask extends AsyncTask<Void, Void, String> {

    public interface LoadTaskListener {
        void loadFailed(String url);

        void loadSuccesfull(String url, String html);
    }

    private final LoadTaskListener listener;
    private final String url;

    public AdWebViewLoadTask(LoadTaskListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    /**
     * Returns the page, or null when it cannot be fetched (error status included).
     */
    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.logWarning("AdWebViewLoadTask - cannot load " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String html) {
        if (html == null) {
            listener.loadFailed(url);
        } else {
            listener.loadSuccesfull(url, html);
        }
    }
}
