/*
 * A list of TwitterList objects that answers lookups by URI and, through
 * AccountSelectionInterface, checks whether a list belongs to an account.
 */
package com.velratra.android.twitter;

import com.velratra.android.models.TwitterList;

import java.util.ArrayList;
import java.util.Iterator;

public class TwitterListArray extends ArrayList<TwitterList> implements AccountSelectionInterface {

	static final String TAG = "TwitterListArray";
	private static final long serialVersionUID = 1L;



	/**
	 * Linear search that returns the first list whose URI equals listuri, or null when there is
	 * none.
	 */
	public TwitterList getByUri(String listuri) {
		TwitterList list;
		Iterator<TwitterList> listIterator = this.iterator();
		while (listIterator.hasNext()) {
			list = listIterator.next();
			if (list.getUri().equals(listuri)) {
				return list;
			}
		}
		return null;
	}


	/**
	 * Determine if TwitterList is member of containing list of TwitterLists.
	 */
    @Override
    public boolean is_active(TwitterAccount account, TwitterList list) {
    	// Compares only elements whose account id matches the account's, and returns true at the
    	// first one equal to list. Otherwise it returns false, including for an empty array.
    	boolean active = false;
    	Iterator<TwitterList> it = iterator();
    	while (it.hasNext()) {
    		TwitterList l2 = it.next();
    		if (account.getAccount_id()==l2.getAccountId()) {
    			if (l2.equals(list)) {
    				return true;
    			} else {
    				active = false;
    			}
    		}
    	}
    	return active;
    }
}
