/*
 * Holds an account's Twitter lists and answers lookups over them by linear scan.
 */
package com.galvibex.misc;

import java.util.ArrayList;
import java.util.Iterator;

public class TwitterListArray extends ArrayList<TwitterApiWrapper.TwitterList> implements AccountSelectionInterface {

	private static final long serialVersionUID = 1L;
	static final String TAG = "TwitterListArray";
	
	public TwitterApiWrapper.TwitterList getByUri(String listuri){
		Iterator<TwitterApiWrapper.TwitterList> it = iterator();
		while(it.hasNext()){
			TwitterApiWrapper.TwitterList list = it.next();
			// Compares with equals, so the first list whose URI matches is returned; null means no
			// match.
			if (list.getUri().equals(listuri)){
				return list;
			}
		}
		return null;
	}

	@Override
	public boolean is_active(TwitterAccount account, TwitterApiWrapper.TwitterList current_list) {
		Iterator<TwitterApiWrapper.TwitterList> it = iterator();
		while (it.hasNext()) {
			TwitterApiWrapper.TwitterList list = it.next();
			// True when any stored list belongs to this account's row id and equals current_list.
			if (account.getAccount_id()==(list.account) && list.equals(current_list)) {
				return true;				
			}
		}
		return false;

	}
}
