/*
 * Holds a collection of lists, with lookup by URI string and a membership test for one account.
 */
package com.galvibex.model.twitter;

import java.util.ArrayList;
import java.util.List;

public class TwitterListArray  extends ArrayList<TwitterList> implements AccountSelectionInterface {

	private static final long serialVersionUID = 1L;
	static final String TAG = "TwitterListArray";

	public TwitterListArray(){
		super();
	}
	
	public TwitterListArray(List<TwitterList> lists) {
		super(lists);
	}

	/**
	 * Linear scan that returns the first element whose rebuilt URI matches exactly, or null.
	 */
	public TwitterList getByUri(String uri) {
	    for (TwitterList l : this) {
		if (l.getUri().equals(uri)) {
		    return l;
		}
	    }
	    return null;
	}

	/**
	 * Needs both the same account id and equals (owner and name), because equals alone ignores the
	 * account.
	 */
	public boolean is_active(TwitterAccount account, TwitterList list) {

		for (TwitterList l : this) {
			if (account.getAccountId() == l.getAccountId()) {
				if (l.equals(list)) {
					return true;
				}
			}
		}
		return false;
	}

}
