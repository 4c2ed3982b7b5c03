/*
 * Limits user suggestions to followers by selecting the FOLLOWERS condition for the query.
 */
package com.galvibex.ui.adapter;

import android.content.Context;

public class AutoCompleteFollowersAdapter extends AutoCompleteUsersAdapter {

    public AutoCompleteFollowersAdapter(Context context) {
        super(context);
    }

    @Override
    protected Users getUsersType() {
        return Users.FOLLOWERS;
    }
}
