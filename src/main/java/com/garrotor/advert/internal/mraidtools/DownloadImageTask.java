package com.garrotor.advert.internal.mraidtools;

import android.net.Uri;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into a folder, reporting progress. On success the listener gets the saved
 * file's path; on failure or cancel it gets the image's URL back.
 */
public class DownloadImageTask extends AsyncTask<Void, ProgressUpdate, String> {

    public interface DownloadImageTaskListener {
        void successful(String filename);

        void failed(String filename);

        void progressUpdate(ProgressUpdate update);
    }

    private final String imageUrl;
    private final File directory;
    private final DownloadImageTaskListener listener;

    public DownloadImageTask(String imageUrl, File directory, DownloadImageTaskListener listener) {
        this.imageUrl = imageUrl;
        this.directory = directory;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        File file = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            String name = Uri.parse(imageUrl).getLastPathSegment();
            if (name != null) {
                name = new File(name).getName();
            }
            directory.mkdirs();
            file = new File(directory, name == null || name.isEmpty() || name.equals(".") || name.equals("..") ? "image" : name);
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        publishProgress(new ProgressUpdate(current, total));
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return isCancelled() ? null : file.getAbsolutePath();
        } catch (Exception e) {
            Logger.logWarning("DownloadImageTask - cannot download " + imageUrl, e);
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(ProgressUpdate... updates) {
        listener.progressUpdate(updates[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            listener.failed(imageUrl);
        } else {
            listener.successful(path);
        }
    }

    @Override
    protected void onCancelled(String path) {
        listener.failed(imageUrl);
    }
}
