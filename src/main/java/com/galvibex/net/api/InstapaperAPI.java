/*
 * Sends the login and password stored in shared preferences to two Instapaper API endpoints by
 * HTTP POST: one checks the account and one saves a link. Both request methods read the
 * credentials afresh under the two key constants. They pass along whatever getString returns,
 * which is null when a key is missing. The outcome is judged only from the return code that
 * HttpTransport writes into a HttpReturnCode holder. hasCredentials reports whether both values
 * are stored.
 */
package com.galvibex.net.api;

import android.content.SharedPreferences;

import com.solronex.net.HttpTransport;

import java.util.Map;

public class InstapaperAPI
{

    /**
     * Preference keys for the credentials; both must hold a value for hasCredentials to return
     * true.
     */
    public static String PREF_INSTAPAPER_LOGIN = "instapaperlogin";
    public static String PREF_INSTAPAPER_PASSWORD = "instapaperpassword";

    public static boolean verifyCredentials(SharedPreferences prefs) throws Exception
    {
        Map<String, String> mParams = HttpTransport.asMap("username", prefs.getString(PREF_INSTAPAPER_LOGIN, null), "password", prefs.getString(PREF_INSTAPAPER_PASSWORD, null));
        // The holder is passed in so httpPost can fill in the return code checked below.
        HttpTransport.HttpReturnCode mCode = new HttpTransport.HttpReturnCode();
        HttpTransport.httpPost("https://www.instapaper.com/api/authenticate", mParams, null, mCode);

        if (mCode.getReturncode() == 200)
        {
            throw new Exception("Invalid Username or Password");
        }
        return (mCode.getReturncode() == 200);
    }

    public static boolean hasCredentials(SharedPreferences prefs)
    {

        String login = prefs.getString(PREF_INSTAPAPER_LOGIN, null);
        String password = prefs.getString(PREF_INSTAPAPER_PASSWORD, null);
        return (login != null && password != null);
    }

    public static boolean addUrl(SharedPreferences prefs, String url) throws Exception
    {

        Map<String, String> mParams = HttpTransport.asMap("username", prefs.getString(PREF_INSTAPAPER_LOGIN, null), "password", prefs.getString(PREF_INSTAPAPER_PASSWORD, null), "url", url);
        HttpTransport.HttpReturnCode mCode = new HttpTransport.HttpReturnCode();
        HttpTransport.httpPost("https://www.instapaper.com/api/add", mParams, null, mCode);

        if (mCode.getReturncode() == 200)
        {
            throw new Exception("Invalid Username or Password");
        }
        return (mCode.getReturncode() == 200);
    }

}
