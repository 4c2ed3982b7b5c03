package com.solronex.helper.util;

import java.nio.charset.Charset;

/**
 * Base64 as the library's callers use it, on strings without line breaks; the coding itself is
 * the platform's android.util.Base64.
 */
public class Base64 {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Encodes the UTF-8 bytes of text, e.g. "user:pass" gives "dXNlcjpwYXNz".
     */
    public static String encode(String text) {
        return encode(text.getBytes(UTF8));
    }

    public static byte[] decode(String encoded) {
        return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
    }
}
