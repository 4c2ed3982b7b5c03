package com.solronex.net;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One request parameter: a name with a text value, or with a file to upload. Parameters sort by
 * name, then by value, the order OAuth signs them in.
 */
public class HttpParameter implements Comparable<HttpParameter> {

    private final String name;
    private final String value;
    private final File file;

    public HttpParameter(String name, String value) {
        this.name = name;
        this.value = value;
        this.file = null;
    }

    public HttpParameter(String name, long value) {
        this(name, String.valueOf(value));
    }

    public HttpParameter(String name, File file) {
        this.name = name;
        this.value = null;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isFile() {
        return file != null;
    }

    /**
     * Null entries, which callers leave at the end of arrays they fill, are skipped.
     */
    public static boolean containsFile(HttpParameter[] params) {
        if (params == null) return false;
        for (HttpParameter param : params) {
            if (param != null && param.isFile()) return true;
        }
        return false;
    }

    /**
     * Builds a query string, e.g. a=1&b=x+y: names and values URL-encoded as UTF-8, file and null
     * entries left out.
     */
    public static String encodeParameters(HttpParameter[] params) {
        StringBuilder buf = new StringBuilder();
        if (params == null) return "";
        try {
            for (HttpParameter param : params) {
                if (param == null || param.isFile()) continue;
                if (buf.length() != 0) buf.append('&');
                buf.append(URLEncoder.encode(param.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return buf.toString();
    }

    @Override
    public int compareTo(HttpParameter other) {
        int byName = name.compareTo(other.name);
        // File parameters have no value to order by.
        if (byName != 0 || value == null || other.value == null) return byName;
        return value.compareTo(other.value);
    }
}
