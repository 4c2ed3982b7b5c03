/*
 * A plain profile fragment that holds an optional User, set by the second constructor. Its caption
 * is a fixed text and its content hooks do nothing.
 */
package com.galvibex.fragments.twitterprofile;

import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.galvibex.model.twitter.User;

public class ProfileBaseFragment extends BaseUberSocialFragment {

    User user;

    @Override
    public String getCaption() {
        return "No caption set";
    }

    @Override
    protected void showContent() {
        //nothing to do here
    }

    @Override
    public void updateContent() {
        //nothing to do here
    }

    public ProfileBaseFragment() {
    }

    public ProfileBaseFragment(User user) {
        this.user = user;
    }
}
