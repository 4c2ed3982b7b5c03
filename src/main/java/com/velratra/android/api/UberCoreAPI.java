package com.velratra.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.velratra.android.models.coreapi.UberUser;
import com.velratra.android.transport.HttpTransport;
import com.velratra.android.transport.HttpTransport.HttpReturnCode;
import com.galvibex.misc.TwitterAccount;
import com.velratra.android.util.DefaultEmailAddressCompatibilityWrapper;
import com.solronex.net.oauth.OAuthKeys;

import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple wrapper to the core user API.
 * 
 */
public class UberCoreAPI {

	private static final String TAG = "UberCoreAPI";

	/**
	 * API Endpoint.
	 */
	public static final String API_ENDPOINT = "https://sapi.users.example/users/v1";

	public static final String API_GET_USER = API_ENDPOINT + "/demographic/";

	public static final String API_GET_STATUS = "http://api.users.example/twitterclient/v1/status/Twidroyd?platform=Android";

	public final boolean DISABLE_STATUS_CHECK = false;
	
	TwitterAccount account;
	OAuthKeys oAuthKeys;
	SharedPreferences settings;
	
	public UberCoreAPI(TwitterAccount account, SharedPreferences settings, OAuthKeys oAuthKeys) {
		super();
		this.settings = settings;
		this.account = account;
		this.oAuthKeys = oAuthKeys;
	}

	public static String getDefaultEmailAddress(Context ctx) {
		String defaultEmailAddress = "";
		try {
			defaultEmailAddress = DefaultEmailAddressCompatibilityWrapper.getDefaultEmailAddress(ctx);
		} catch (VerifyError ve) {
			// Keep the empty default when the wrapper can't be loaded
		}
		return defaultEmailAddress;
	}

	/**
	 * Send the user's email address to the API server.
	 * 
	 * @return True if the operation succeeded.
	 */
	public boolean updateEmailAddress(String defaultEmailAddress) {
		final HttpReturnCode returnCode = new HttpReturnCode();
		final String URL = API_ENDPOINT + "/" + account.getUsername() + "/" + defaultEmailAddress;
		HttpTransport.apiPostStaticForStringResponse(URL, null,
				HttpTransport.asMap("Content-Type", "application/json",
						"Accept", "application/json",
						"Authorization", oAuthKeys.generateAuthorizationHeader("POST", URL, null, getCorrectedCurrentTimestamp(), account)),
						returnCode);

		return (returnCode.getReturncode() == 200);
	}

	public boolean checkApplicationStatus() throws UnknownHostException {
		try {
			final HttpReturnCode returnCode = new HttpReturnCode();
			final String json = HttpTransport.apiGet(API_GET_STATUS, 
					HttpTransport.asMap("Content-Type", "application/json",
							"Accept", "application/json",
							"Authorization", oAuthKeys.generateAuthorizationHeader("GET", API_GET_STATUS, null, getCorrectedCurrentTimestamp(), account)), returnCode);

			if (returnCode.getReturncode() == 404) return false;
			if (returnCode.getReturncode() == 200) {
				JSONObject applicationJ;
				try {
					applicationJ = new JSONObject(json);
					final SharedPreferences.Editor edit_settings = settings.edit();
					edit_settings.putString("importantmessage", applicationJ.getString("status"));
					edit_settings.putInt("importantmessage_flag", applicationJ.getInt("code"));
					edit_settings.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Returns the user profile for the currently authenticate twitter user.
	 * 
	 * @return Profile or null if not found.
	 * @throws IOException on error
	 */
	public UberUser getUser() throws JSONException, IOException {
		return getUser(account.getUser_id());
	}


	/**
	 * Returns the user profile for the provided twitter id from the user api.
	 * 
	 * @return Profile or null if not found.
	 * @throws IOException on error
	 */
	public UberUser getUser(long twitterId) throws JSONException, IOException {
		UberUser user = null;
		final HttpReturnCode returnCode = new HttpReturnCode();
		//GET request
		String URL = API_GET_USER+twitterId+".json";

		final String json = HttpTransport.apiGet(URL,
				HttpTransport.asMap("Content-Type", "application/json",
						"Accept", "application/json",
						"Authorization", oAuthKeys.generateAuthorizationHeader("GET", URL, null, getCorrectedCurrentTimestamp(), account)), returnCode);

		if (returnCode.getReturncode() == 200) {
			user = new UberUser(new JSONObject(json));
		} else if (returnCode.getReturncode() != 404) {
			// A missing resource leaves 'user' null; anything else is an error
			throw new IOException("Unspecificed Error code: " + returnCode.getReturncode());
		}
		return user;
	}

	public static long getCorrectedCurrentTimestamp() {
		return System.currentTimeMillis() / 1000L;
	}

}
