package com.solronex.util.text;

import com.solronex.helper.util.TimeFormatUtils;

/**
 * The time labels shown with a tweet, from its creation time in milliseconds.
 */
public class TweetTextFormatter {

    /**
     * How long ago, e.g. "5m" or "3h"; a day or more ago gives the day, e.g. "4 Mar".
     */
    public static String format(long createdAt) {
        return TimeFormatUtils.getCreatedAsDistance(createdAt).trim();
    }

    /**
     * Time and date, e.g. "3:05pm 04 Mar 24".
     */
    public static String formatDate(long createdAt) {
        return TimeFormatUtils.getCreatedAsTimestamp(createdAt);
    }
}
