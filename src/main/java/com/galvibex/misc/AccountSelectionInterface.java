package com.galvibex.misc;

/**
 * This interface provides an alternative means of selecting which accounts are active.
 * The is_active() method is called for an account and a list and tells whether the account is active for it.
 */
 public interface AccountSelectionInterface{

	public boolean is_active(TwitterAccount acc, TwitterApiWrapper.TwitterList l);
  }
