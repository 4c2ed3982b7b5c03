/*
 * Returns fixed OAuth consumer key and secret strings; the context given to the constructor is not
 * used.
 */
package com.galvibex.oauth;

import android.content.Context;

import com.solronex.net.oauth.OAuthKeys;

public class SolroNexKeys extends OAuthKeys {

	public SolroNexKeys(Context ctx){
	}
	
	@Override
	public String getConsumerKey() {
		return "YOUR_SOLRONEX_CONSUMER_KEY";
	}

	@Override
	public String getConsumerSecret() {
		return "YOUR_SOLRONEX_CONSUMER_SECRET";
	}
}
