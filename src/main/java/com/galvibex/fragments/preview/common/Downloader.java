package com.galvibex.fragments.preview.common;

import android.net.Uri;

import com.solronex.net.HttpTransport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Downloads the pages that the preview fetchers read.
 */
public class Downloader {

    private static Downloader ourInstance = new Downloader();

    public static Downloader getInstance() {
        return ourInstance;
    }

    public String download(Uri uri) throws IOException {
        return download(uri, null);
    }

    /**
     * Returns the page body, or null when the server answers with an error. The cookies that the
     * page sets, name to value, go into cookies when it is not null.
     */
    public String download(Uri uri, Map<String, String> cookies) throws IOException {
        HttpURLConnection connection = HttpTransport.createGETRequest(uri.toString());
        try {
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (cookies == null || !"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                for (String setCookie : header.getValue()) {
                    String pair = setCookie.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            return HttpTransport.getStringFromStream(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
