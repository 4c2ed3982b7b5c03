package com.galvibex.ui.uberbar;

import android.graphics.drawable.Drawable;

/**
 * Implementation of an uberbar item that holds its icon inside itself
 */

public class SimpleMenuItem extends AbstractMenuItem {



	private int mKey;

	public SimpleMenuItem(Drawable icon, String title) {
		super(icon, title);
	}

	/**
	 * Without this constructor the key stays 0, the same value a caller could set explicitly.
	 */
	public SimpleMenuItem(Drawable icon, String title, int key) {
		super (icon,title);
		setKey (key);
	}

	public int getKey() {
		return mKey;
	}

	@Override
	public boolean isHeader() {
		return false;
	}

	public void setKey(int key) {
		mKey = key;
	}

}
