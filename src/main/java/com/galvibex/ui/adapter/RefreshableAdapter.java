/*
 * Contract for adapters that expose a loading flag and a no-more-items flag.
 */
package com.galvibex.ui.adapter;

public interface RefreshableAdapter {
	public boolean isLoading();

	public void setLoading(boolean loading);

	public boolean isNoMoreTweets();

	public void setNoMoreTweets(boolean noMoreTweets);
}
