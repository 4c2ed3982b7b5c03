package com.galvibex.ui.uberbar;

import android.graphics.drawable.Drawable;

/**
 * One entry of the uber bar or slide menu: its id and type (0 fragment, 1 user, 2 list, 3 uri,
 * 4 broadcast), title or caption, icon, and whether it is fixed, hidden or added by a theme.
 */
public abstract class UberBarItem {

	protected int type;
	private int id;
	private String appTag;
	private String title;
	private String caption;
	private Drawable icon;
	private int iconId;
	private String iconUrl;
	private boolean fixed;
	private boolean hidden;
	private boolean themeItem;

	public UberBarItem() {
	}

	/**
	 * @param appTag the tag the item's screen is known by; also its title until one is set
	 */
	public UberBarItem(String appTag) {
		this.appTag = appTag;
		this.title = appTag;
	}

	public int getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAppTag() {
		return appTag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Drawable getIcon() {
		return icon;
	}

	public UberBarItem setIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}

	public int getIconId() {
		return iconId;
	}

	public int getIconResourceId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isThemeItem() {
		return themeItem;
	}

	public void setThemeItem(boolean themeItem) {
		this.themeItem = themeItem;
	}

	public boolean isHeader() {
		return false;
	}
}
