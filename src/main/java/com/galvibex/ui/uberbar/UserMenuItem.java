/*
 * Menu item for a user profile column, of type 1, keeping a screen name and optionally the User it
 * came from.
 */
package com.galvibex.ui.uberbar;

import com.galvibex.model.twitter.User;

public class UserMenuItem extends FragmentMenuItem {

	private String screename;
	public User user;

	public UserMenuItem(String screen_name) {
		super(screen_name);
		this.screename = screen_name;
		// user profile item type
		this.type = 1;
	}

	/**
	 * Leaves the screen name and user null; the settings loader fills the name afterwards through
	 * setName.
	 */
	public UserMenuItem() {
		super("no_app_tag_assigned_to_item");
		// user profile item type
		this.type = 1;
	}

	/**
	 * The screen name serves as both app tag and name, and the profile image URL becomes the icon
	 * URL.
	 */
	public UserMenuItem(User usr) {
		super(usr.screenName);
		this.user = usr;
		this.screename = usr.screenName;
		// user profile item type
		this.type = 1;
		this.setIconUrl(usr.getProfileImageUrl());
	}

	public String getName() {
		return screename;
	}

	public void setName(String screename) {
		this.screename = screename;
	}

}
