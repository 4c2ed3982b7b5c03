/*
 * Holds one page of search results, the tweets plus the nextResults string; the no-argument
 * constructor gives an empty list and leaves nextResults null.
 */
package com.galvibex.net.api.twitter;

import com.galvibex.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {
	private List<Tweet> tweets;
	private String		nextResults;

	public SearchResult(List<Tweet> tweets, String nextResults) {
		this.tweets = tweets;
		this.nextResults = nextResults;
	}

	public SearchResult() {
		this.tweets = new ArrayList<>();
	}

	public String getNextResults() {
		return nextResults;
	}

	public List<Tweet> getTweets() {
		return tweets;
	}
}
