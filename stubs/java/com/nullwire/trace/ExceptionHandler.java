// Small replacement for nullwire's android-remote-stacktrace ExceptionHandler (not served).
// register() keeps each uncaught exception's stack trace in a ".stacktrace" file of the app's
// files folder (then hands the exception on), and posts the traces saved by earlier runs to the
// given URL as a form (package_name, package_version, stacktrace), deleting each one the server
// accepts.
package com.nullwire.trace;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

public class ExceptionHandler {
    private static final String TAG = "nullwire";

    /**
     * Returns true when traces of earlier crashes were found (they are being sent).
     */
    public static boolean register(Context context, final String url) {
        final File dir = context.getFilesDir();
        final String packageName = context.getPackageName();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        if (version == null) {
            version = "unknown";
        }
        final String packageVersion = version;

        final File[] traces = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(".stacktrace");
            }
        });
        boolean found = traces != null && traces.length > 0;
        if (found) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (File trace : traces) {
                        submit(trace, url, packageName, packageVersion);
                    }
                }
            }).start();
        }

        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof TraceSaver)) {
            Thread.setDefaultUncaughtExceptionHandler(new TraceSaver(current, dir, packageVersion));
        }
        return found;
    }

    private static void submit(File trace, String url, String packageName, String packageVersion) {
        try {
            String body = "package_name=" + URLEncoder.encode(packageName, "UTF-8")
                    + "&package_version=" + URLEncoder.encode(packageVersion, "UTF-8")
                    + "&stacktrace=" + URLEncoder.encode(new String(Files.readAllBytes(trace.toPath()), "UTF-8"), "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() / 100 == 2) {
                trace.delete();
            }
            connection.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "stack trace not sent, kept for the next start: " + e);
        }
    }

    private static class TraceSaver implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;
        private final File dir;
        private final String packageVersion;

        TraceSaver(Thread.UncaughtExceptionHandler previous, File dir, String packageVersion) {
            this.previous = previous;
            this.dir = dir;
            this.packageVersion = packageVersion;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            try {
                OutputStream out = new FileOutputStream(new File(dir, packageVersion + "-" + System.currentTimeMillis() + ".stacktrace"));
                out.write(trace.toString().getBytes("UTF-8"));
                out.close();
            } catch (Exception e) {
                Log.w(TAG, "stack trace not saved: " + e);
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }
}
