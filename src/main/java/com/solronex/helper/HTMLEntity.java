package com.solronex.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTML entities that appear in Twitter text, each mapped to the character it stands for.
 */
public class HTMLEntity {

    public static final Map<String, String> escapeEntityMap = new HashMap<String, String>();

    static {
        escapeEntityMap.put("&amp;", "&");
        escapeEntityMap.put("&lt;", "<");
        escapeEntityMap.put("&gt;", ">");
        escapeEntityMap.put("&quot;", "\"");
        escapeEntityMap.put("&apos;", "'");
        escapeEntityMap.put("&#39;", "'");
        escapeEntityMap.put("&nbsp;", "\u00a0");
    }
}
