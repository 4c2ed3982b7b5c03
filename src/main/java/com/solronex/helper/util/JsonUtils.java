package com.solronex.helper.util;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * The value under key as a string, or null when the key is missing, JSON null or empty.
     */
    public static String jsonGet(String key, JSONObject json) {
        if (json.isNull(key)) return null;
        String value = json.optString(key);
        return value.length() == 0 ? null : value;
    }
}
