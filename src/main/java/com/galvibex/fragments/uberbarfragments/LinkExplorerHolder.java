/*
 * Holds a static flag that VideoStreamFragment reads to choose a one-column grid.
 */
package com.galvibex.fragments.uberbarfragments;

public final class LinkExplorerHolder
{
	private static boolean	sEnableLinkExplorer;

	public static boolean isEnableLinkExplorer()
	{
		return sEnableLinkExplorer;
	}
}
