/*
 * Non-hidden delimiter row in the menu, with no icon, that may carry an optional button made of a
 * text and a click listener.
 */
package com.galvibex.ui.uberbar;

import android.view.View;

public class HeaderMenuItem extends AbstractMenuItem {

	private String buttonText;
	private View.OnClickListener buttonClickListener;

	public HeaderMenuItem(String caption, String buttonText,
			View.OnClickListener buttonClickListener) {
		super(null, caption);
		this.buttonText = buttonText;
		this.buttonClickListener = buttonClickListener;
	}

	/**
	 * Caption-only header: both button fields stay null, so hasButton returns false.
	 */
	public HeaderMenuItem(String caption) {
		super(null, caption);
		this.buttonText = null;
		this.buttonClickListener = null;
	}
	
	public View.OnClickListener getButtonClickListener() {
		return buttonClickListener;
	}

	public String getButtonText() {
		return buttonText;
	}

	@Override
	public boolean isHeader() {
		return true;
	}

	/**
	 * True when either field is set, so a header with only text or only a listener still counts as
	 * having a button.
	 */
	public boolean hasButton() {
		return buttonClickListener != null || buttonText != null;
	}
	
	/**
	 * Headers (delimiters) are never hidden
	 */
	@Override
	public boolean isHidden() {
		return false;
	}
}
