/*
 * Menu entry base class holding an icon drawable that getIcon returns and setIcon replaces.
 */
package com.galvibex.ui.uberbar;

import android.graphics.drawable.Drawable;

public abstract class AbstractMenuItem extends UberBarItem {

	protected Drawable icon;

	public AbstractMenuItem(Drawable icon, String title) {
		super(title);
		this.icon = icon;
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}

	@Override
	public boolean isHidden() {
		// Always true here, so these items stay hidden unless a subclass overrides this, as
		// HeaderMenuItem does.
		return true;
	}
	
	@Override
	public UberBarItem setIcon(Drawable iconResourceId) {
		this.icon=iconResourceId;
		return this;
	}
}
