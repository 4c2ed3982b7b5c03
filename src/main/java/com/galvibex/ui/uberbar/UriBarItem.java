/*
 * Bar item of type 3 for web pages, holding an Intent, an app tag and the page URI; every
 * constructor sets type 3, save stores the URI in param, and load rebuilds the intent around it.
 */
package com.galvibex.ui.uberbar;

import android.content.Context;
import android.content.Intent;

public class UriBarItem extends UberBarItem {

	private String uri = "";
	private String appTag;
	private Intent intent;
	
	public UriBarItem() {
		super();
		type = 3;
	}
	
	public UriBarItem (Context ctx, Class<?> targetActivity,String appTag){
		super();
		this.intent = new Intent(ctx, targetActivity);
		this.appTag = appTag;
		type = 3;
	}
	
	public UriBarItem(Intent intent,String appTag){
		super();
		this.intent = intent;
		this.appTag = appTag;
		type = 3;
	}
	
	public Intent getIntent() {
		return intent;
	}

	public String getAppTag() {
		return appTag;
	}

	public String getUri() {
		return uri;
	}
	
	public void setUri(String uri){
		this.uri = uri;
	}
}
