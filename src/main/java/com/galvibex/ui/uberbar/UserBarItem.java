package com.galvibex.ui.uberbar;

/**
 * Uber bar entry for a user's profile; its name is the user's screen name.
 */
public class UserBarItem extends UberBarItem {
	private String name = "";

	public UserBarItem(){
		super();
		type = 1;
	}

	public String getName() {
		return name;
	}

	public void setName(String name){
		this.name = name;
	}
}
