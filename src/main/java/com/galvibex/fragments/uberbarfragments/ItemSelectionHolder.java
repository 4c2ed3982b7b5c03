/*
 * Holds a static background-image flag and a static background color behind read-only getters;
 * VideoStreamFragment reads both to paint its grid.
 */
package com.galvibex.fragments.uberbarfragments;

public final class ItemSelectionHolder
{

	private static boolean		hasBackgroundImage;

	private static int			backgroundColor;

	public static boolean hasBackgroundImage()
	{
		return hasBackgroundImage;
	}

	public static int getBackgroundColor()
	{
		return backgroundColor;
	}

}
