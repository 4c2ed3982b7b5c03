/*
 * Map overlay holding at most one tweet marker, drawn anchored by its bottom center.
 */
package com.galvibex.ui;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;

public class TweetLocationOverlay extends ItemizedOverlay<TweetMapItem>
{

	private TweetMapItem item;

	public TweetLocationOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		populate();
	}

	@Override
	protected TweetMapItem createItem(int i)
	{
		return item;
	}

	@Override
	public int size()
	{
		return item != null ? 1 : 0;
	}

	/**
	 * Replaces any previous item; populate must follow each change so the overlay re-reads size
	 * and createItem.
	 */
	public void addOverlay(TweetMapItem overlay)
	{
		item = overlay;
		populate();
	}
}
