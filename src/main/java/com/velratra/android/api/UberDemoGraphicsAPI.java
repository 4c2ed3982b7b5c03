/*
 * Fetches per-user targeting parameters with an OAuth-signed GET and keeps them in a private
 * SharedPreferences file. parseServerData copies each entry of the response's params object into
 * that file as a string. getDemograpicsData reads the file back into a map and extends the
 * keywords entry. The two methods share state only through the preferences file named by
 * SHARED_PREFS_NAME, so values appear only after a successful parseServerData run.
 */
package com.velratra.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.solronex.net.HttpParameter;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.misc.TwitterAccount;
import com.solronex.net.oauth.OAuthKeys;
import com.galvibex.GalvibexActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Demographics API
 */
public class UberDemoGraphicsAPI {

	public static final String SHARED_PREFS_NAME = "demographicsPrefs";
	static final String KEYWORDS_TARGET_NAME = "keywords";
	private static final String API_ENDPOINT =
			"https://api.example/private/personalize/v1/users/";
		 
	public static void parseServerData(Context ctx,TwitterAccount account, OAuthKeys oauthToken) {
		
			
			// OAuth timestamps are in seconds, so the milliseconds are divided by 1000.
			long timestamp = System.currentTimeMillis() / 1000L;
			HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
			HttpParameter[] params;
			String url = API_ENDPOINT + account.getUser_id();
			params = new HttpParameter[4];
			params[0] = new HttpParameter("client_name", "ubersocial");
			params[1] = new HttpParameter("client_platform", "android");
			params[2] = new HttpParameter("client_version", "1.0");
			params[3] = new HttpParameter("ad_server", "admarvel");
			// The Authorization header signs the same URL and parameters that are then encoded
			// into the query string, so the two must stay identical.
			Map<String, String> getvar_headers = HttpTransport.asMap(
	                "Content-Type", "application/json",
	                "Accept", "application/json",
	                "User-Agent", "Twidroyd for Android",
	                "Authorization", oauthToken.generateAuthorizationHeader("GET", url, params, timestamp, null)
	                );
			
			
			String responseBody = HttpTransport.apiGet(url+"?"+HttpParameter.encodeParameters(params), getvar_headers, returnCode);
			// Only a 200 response is parsed; any other return code leaves the stored values
			// unchanged.
			if (returnCode.getReturncode() == 200) {
				try {
					JSONObject response_obj = new JSONObject(responseBody);
					JSONObject params_obj = response_obj.getJSONObject("params");
					
					SharedPreferences demographicsPrefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor prefs_editor = demographicsPrefs.edit();
					// Values are written key by key without clearing the editor, so stored keys
					// missing from a new response keep their old values.
					Iterator<String> keys = response_obj.getJSONObject("params").keys();
					while (keys.hasNext()) {
						String key = keys.next();
						String value = params_obj.getString(key);
						
						prefs_editor.putString(key, value);
					
					}
					prefs_editor.commit();
					
						
						
				} catch (JSONException e) {
					// If the JSON is malformed, the exception is printed and commit is never
					// reached, so nothing from this response is saved.
					e.printStackTrace();
				}
				
				  
			}
		   
	}
	
	public static HashMap<String, String> getDemograpicsData(Context ctx, String additional_keywords) {
		HashMap<String, String> result = new HashMap<String, String>();
		SharedPreferences demographicsPrefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		Map<String, ?> map = demographicsPrefs.getAll();
		Set<String> keyS=map.keySet();
        Iterator<String> iterator = keyS.iterator();
        while (iterator.hasNext()) {
       	   String key = iterator.next();
       	   try {
				// getString throws for entries not stored as strings; the catch skips those keys.
				result.put(key, demographicsPrefs.getString(key, ""));
			}
       	   catch(Exception e) {
       	   }
        }
        // If the stored keywords are "a,b" and additional_keywords is "x", the result is
        // "a,b,com.galvibex,x". With no stored keywords it is "com.galvibex,x". A null
        // additional_keywords becomes the text "null".
        if (result.containsKey(KEYWORDS_TARGET_NAME)) {
        	result.put(KEYWORDS_TARGET_NAME, result.get(KEYWORDS_TARGET_NAME) + "," + GalvibexActivity.class.getPackage().getName().toString() + "," + additional_keywords);
        } else {
        	result.put(KEYWORDS_TARGET_NAME, GalvibexActivity.class.getPackage().getName().toString() + "," + additional_keywords);
        }
        
        return result;
	}
	
}
