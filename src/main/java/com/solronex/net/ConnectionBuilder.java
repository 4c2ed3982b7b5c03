package com.solronex.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import oauth.signpost.AbstractOAuthConsumer;

/**
 * Collects what a request needs (method, headers, query parameters, chunk length, OAuth signer)
 * and opens the HttpURLConnection for it. Parameters always go into the query string; a body is
 * written by the caller.
 */
public class ConnectionBuilder {

    private final String url;
    private String httpMethod = "GET";
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private int chunkLength = 0;
    private AbstractOAuthConsumer consumer;

    public ConnectionBuilder(String url) {
        this.url = url;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * A null map adds nothing.
     */
    public void addHeaders(Map<String, String> headers) {
        if (headers != null) this.headers.putAll(headers);
    }

    /**
     * A null map adds nothing; entries with a null value are left out of the query.
     */
    public void addParameters(Map<String, String> parameters) {
        if (parameters != null) this.parameters.putAll(parameters);
    }

    /**
     * A positive length streams a POST or PUT body in chunks of that size, so upload progress can
     * be followed; 0 leaves the platform's buffering. Requests without a body are not streamed.
     */
    public void setChunkLength(int chunkLength) {
        this.chunkLength = chunkLength;
    }

    /**
     * The connection is signed with this consumer when it is created.
     */
    public void setConsumer(AbstractOAuthConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Opens the connection, not yet connected. A signing failure is thrown as IOException.
     */
    public HttpURLConnection create() throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (parameter.getValue() == null) continue;
            query.append(query.length() == 0 ? "" : "&").append(encode(parameter.getKey()))
                    .append('=').append(encode(parameter.getValue()));
        }
        String fullUrl = url;
        if (query.length() > 0) fullUrl += (url.contains("?") ? "&" : "?") + query;

        HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
        connection.setRequestMethod(httpMethod);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (chunkLength > 0 && ("POST".equals(httpMethod) || "PUT".equals(httpMethod))) {
            connection.setChunkedStreamingMode(chunkLength);
        }

        if (consumer != null) {
            try {
                consumer.sign(connection);
            } catch (Exception e) {
                throw new IOException("Signing the request failed: " + e, e);
            }
        }
        return connection;
    }

    /**
     * Percent-encodes the way OAuth does, so the query and its signature agree: "a b*~" becomes
     * "a%20b%2A~".
     */
    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
