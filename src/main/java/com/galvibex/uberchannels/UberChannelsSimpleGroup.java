/*
 * Variant of UberChannelsGroup whose getGroup returns this instance, assigned after the base
 * onCreate, instead of the shared static field.
 */
package com.galvibex.uberchannels;

import android.os.Bundle;

public class UberChannelsSimpleGroup extends UberChannelsGroup
{
	private UberChannelsGroup group;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            group = this;
    }

	@Override
	public UberChannelsGroup getGroup() {
		return group;
	}
}
