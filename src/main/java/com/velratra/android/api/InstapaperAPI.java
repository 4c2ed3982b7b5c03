/*
 * Stores and uses Instapaper credentials held in SharedPreferences to authenticate or save a URL
 * through HttpTransport.apiPostStatic. Both network calls throw an Exception for any status other
 * than 200, so when they return, they always return true.
 */
package com.velratra.android.api;

import android.content.SharedPreferences;

import com.velratra.android.transport.HttpTransport;

import java.util.Map;

public class InstapaperAPI {

	public static String PREF_INSTAPAPER_LOGIN = "instapaperlogin";
	public static String PREF_INSTAPAPER_PASSWORD = "instapaperpassword";

	/**
	 * Empty strings count as present; only absent keys make this false.
	 */
	public static boolean hasCredentials(SharedPreferences prefs){
		if (prefs.getString(PREF_INSTAPAPER_LOGIN, null) != null && prefs.getString(PREF_INSTAPAPER_PASSWORD, null) != null)
			return true;
		return false;	
	}
	
	public static boolean verifyCredentials(SharedPreferences prefs)throws Exception{
		// Missing keys are passed as null, so callers check hasCredentials first.
		Map <String, String> vars = HttpTransport.asMap("username", prefs.getString(PREF_INSTAPAPER_LOGIN, null), "password", prefs.getString(PREF_INSTAPAPER_PASSWORD, null));
		HttpTransport.HttpReturnCode httpReturnCode = new HttpTransport.HttpReturnCode();
		HttpTransport.apiPostStatic("https://www.instapaper.com/api/authenticate", vars, null ,httpReturnCode);
		if (httpReturnCode.getReturncode() != 200)
			throw new Exception("Invalid Username or Password");
		
		return httpReturnCode.getReturncode() == 200;
		
	}
	
	public static boolean addUrl(SharedPreferences prefs, String url)throws Exception{
		Map <String, String> vars = HttpTransport.asMap("username", prefs.getString(PREF_INSTAPAPER_LOGIN, null), "password", prefs.getString(PREF_INSTAPAPER_PASSWORD, null), "url", url );

		HttpTransport.HttpReturnCode httpReturnCode = new HttpTransport.HttpReturnCode();
		HttpTransport.apiPostStatic("https://www.instapaper.com/api/add", vars, null, httpReturnCode);
		// The same message is thrown for any non-200 status, whatever the cause.
		if (httpReturnCode.getReturncode() != 200)
			throw new Exception("Invalid Username or Password");
		
		return httpReturnCode.getReturncode() == 200;
		
	}

}
