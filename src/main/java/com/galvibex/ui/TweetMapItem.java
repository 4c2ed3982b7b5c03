/*
 * Map overlay item for a tweet, passing point, title and snippet through unchanged.
 */
package com.galvibex.ui;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class TweetMapItem extends OverlayItem
{
	public TweetMapItem(GeoPoint point, String title, String snippet)
	{
		super(point, title, snippet);
	}
}
