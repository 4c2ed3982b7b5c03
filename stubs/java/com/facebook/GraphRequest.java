/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook), written from the app's callers: one
 * Graph API call over HTTPS to graph.facebook.com. The parameters and the access token go in the
 * query string (GET, DELETE) or as a form body (POST). The answer's text becomes the
 * GraphResponse's raw response; an HTTP error status, an "error" object in the answer or a failed
 * connection becomes its error. executeAsync runs the call on its own thread and hands the
 * response to the callback on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    static final String GRAPH_URL = "https://graph.facebook.com";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private HttpMethod httpMethod;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath) {
        this(accessToken, graphPath, null, HttpMethod.GET, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(accessToken, graphPath, parameters, httpMethod, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = executeAndWait();
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(response);
                        }
                    });
                }
            }
        }, "GraphRequest").start();
    }

    public GraphResponse executeAndWait() {
        HttpURLConnection connection = null;
        try {
            String query = encodeParameters();
            String url = GRAPH_URL + (graphPath.startsWith("/") ? "" : "/") + graphPath;
            boolean hasBody = httpMethod == HttpMethod.POST;
            if (!hasBody && query.length() > 0) {
                url += (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (hasBody) {
                byte[] body = query.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String raw = in != null ? readFully(in) : null;
            return new GraphResponse(raw, errorOf(status, raw));
        } catch (IOException e) {
            return new GraphResponse(null, new FacebookRequestError(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String encodeParameters() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value != null) {
                appendParameter(query, key, String.valueOf(value));
            }
        }
        if (accessToken != null && accessToken.getToken() != null) {
            appendParameter(query, "access_token", accessToken.getToken());
        }
        return query.toString();
    }

    private static void appendParameter(StringBuilder query, String key, String value)
            throws UnsupportedEncodingException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Null when the call succeeded: no error status and no "error" object in the answer. */
    private static FacebookRequestError errorOf(int status, String raw) {
        JSONObject error = null;
        if (raw != null) {
            try {
                error = new JSONObject(raw).optJSONObject("error");
            } catch (JSONException notAnObject) {
                // An answer that is no JSON object (e.g. "true") carries no error object.
            }
        }
        if (error == null && status < 400) {
            return null;
        }
        return new FacebookRequestError(status, error);
    }
}
