package com.galvibex.helper;

import com.galvibex.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashtagHelper {
	/**
	 * Matches '#' followed by characters up to a space, period or comma. Tabs and newlines do not
	 * end a tag.
	 */
	public static final Pattern HASHTAG_MATCHER = Pattern.compile("(#[^ \\.,]+)");

	public static ArrayList<String> extractHashtagsFromTimeline(ArrayList<Tweet> timeline) {
		ArrayList<String> trends = new ArrayList<String>();

		for(Tweet tweet: timeline) {
			Matcher matcher = HASHTAG_MATCHER.matcher(tweet.getText());
            // Matches that trim to a bare '#', for example '#' followed by a newline, are
            // skipped. Duplicates are kept in order.
            while (matcher.find()) {
                if (matcher.group().trim().length() > 1) {
                    trends.add(matcher.group());
                }
            }

		}

		return trends;
	}
}
