/*
 * A single disable() call, through which callers can grey out any of these preference types.
 */
package com.galvibex.ui.preferences;

public interface UberSocialPreference
{
	void disable();
}
