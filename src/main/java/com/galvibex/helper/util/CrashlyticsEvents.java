/*
 * String keys under which cursor size, last cursor position and timing values are reported.
 */
package com.galvibex.helper.util;

public class CrashlyticsEvents
{
	public static final String EVENT_CURSORSIZE = "cursor_size";
	public static final String EVENT_LAST_CURSOR_POS = "cursor_last_pos";
	public static final String EVENT_TIMING = "timing";
}
