/*
 * Bar item whose no-argument constructor sets type 4, which load rebuilds from its tab id.
 */
package com.galvibex.ui.uberbar;

import android.content.Context;

public class BroadCastItem extends IntentBarItem {
	
	public BroadCastItem() {
		super();
		type = 4;
	}
	
	public BroadCastItem (Context ctx, Class<?> targetActivity,String appTag){
		super(ctx,targetActivity,appTag);
	}
}
