/*
 * Bar item that launches an Intent and carries an app tag; the intent is built from a context and
 * activity class or passed in whole, and only the no-argument constructor sets the timeline type.
 */
package com.galvibex.ui.uberbar;

import android.content.Context;
import android.content.Intent;

public class IntentBarItem extends UberBarItem {
	private Intent intent;
	private String appTag;

	public IntentBarItem() {
		super();
		type = UberBarSettings.ITEM_TIMELINE;
	}
	
	public IntentBarItem (Context ctx, Class<?> targetActivity,String appTag){
		super();
		this.intent = new Intent(ctx, targetActivity);
		this.appTag = appTag;
	}
	
	public IntentBarItem(Intent intent,String appTag){
		super();
		this.intent = intent;
		this.appTag = appTag;
	}
	
	public Intent getIntent() {
		return intent;
	}

	public String getAppTag() {
		return appTag;
	}

}
