package com.solronex.helper.util;

import com.solronex.helper.HTMLEntity;

public class StringUtils {

    /**
     * Replaces the known HTML entities from position start on, e.g. "a &lt;b&gt; &amp;c" gives
     * "a <b> &c". Unknown entities stay as they are; null gives null.
     */
    public static String unescapeHTML(String source, int start) {
        if (source == null) return null;
        StringBuilder text = new StringBuilder(source);
        int amp = text.indexOf("&", start);
        while (amp != -1) {
            int semicolon = text.indexOf(";", amp);
            if (semicolon == -1) break;
            String replacement = HTMLEntity.escapeEntityMap.get(text.substring(amp, semicolon + 1));
            if (replacement != null) {
                text.replace(amp, semicolon + 1, replacement);
            }
            amp = text.indexOf("&", amp + 1);
        }
        return text.toString();
    }

    /**
     * Shortens text longer than maxLength to its first maxLength characters followed by "...",
     * e.g. ("Photography friends", 5) gives "Photo...". Shorter text and null stay as they are.
     */
    public static String cutString(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) return text;
        return text.substring(0, maxLength) + "...";
    }

    /**
     * Breaks text into lines of at most maxLineLength characters, so a long unbroken word (a user
     * name, say) wraps in a message box, e.g. ("abcdefg", 3) gives "abc\ndef\ng".
     */
    public static String wrapHTMLString(String text, int maxLineLength) {
        if (text == null || text.length() <= maxLineLength) return text;
        StringBuilder wrapped = new StringBuilder(text.length() + text.length() / maxLineLength);
        for (int i = 0; i < text.length(); i += maxLineLength) {
            if (i > 0) wrapped.append('\n');
            wrapped.append(text, i, Math.min(text.length(), i + maxLineLength));
        }
        return wrapped.toString();
    }
}
