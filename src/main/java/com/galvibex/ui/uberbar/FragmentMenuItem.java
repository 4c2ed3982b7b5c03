package com.galvibex.ui.uberbar;

/**
 * Custom UberBar item for storing data about menu items which relates to
 * fragments. At this point there is no serializable custom information that
 * needs to be stored in such item but if needed then we will have to figure out
 * more sophisticated solution of serialization for all different items
 */
public class FragmentMenuItem extends UberBarItem {

	private String caption;

	/**
	 * Type 0 marks a fragment item; subclasses overwrite it. The caption mirrors whatever title
	 * was last set through setTitle.
	 */
	public FragmentMenuItem(String appTagID) {
		super(appTagID);
		// fragment item type
		this.type = 0;
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		this.caption = title;
	}

	@Override
	public boolean isHeader() {
		return false;
	}
}
