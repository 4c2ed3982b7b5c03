/*
 * Selects ALL, so the user suggestion query adds no follower condition.
 */
package com.galvibex.ui.adapter;

import android.content.Context;

public class AutoCompleteFriendsAdapter extends AutoCompleteUsersAdapter {

    public AutoCompleteFriendsAdapter(Context context) {
        super(context);
    }

    @Override
    protected Users getUsersType() {
        return Users.ALL;
    }
}
