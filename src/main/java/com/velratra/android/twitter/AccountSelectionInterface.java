/*
 * Decides whether a given list counts as active for a given account.
 */
package com.velratra.android.twitter;

import com.velratra.android.models.TwitterList;

public interface AccountSelectionInterface  {
	public boolean is_active(TwitterAccount ta, TwitterList list);
}
