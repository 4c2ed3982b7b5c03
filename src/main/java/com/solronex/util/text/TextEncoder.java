package com.solronex.util.text;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TextEncoder {

    /**
     * text URL-encoded as UTF-8, so it can stand in a file name or URL, e.g. "Tech News!" gives
     * "Tech+News%21".
     */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
