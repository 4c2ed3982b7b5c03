package com.galvibex.misc;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Various utilities to shorten links
 */
public class ShortenLinks {
    private static String TAG = "ShortenLinks";

    /**
     * Creates a ShortenTweetParams object for passing Async tasks and all that good stuff 
     * @param ctx - calling activity
     * @param service - shortening service to use
     * @param textMessage - EditText holding the text post
     * @param username - Bit.ly username
     * @param password - Bit.ly password
     * @return A filled ShortenTweetParams object
     */
    public static ShortenTweetParams getInstance(Activity ctx, String service, EditText textMessage , String username, String password)
    {
        ShortenTweetParams t = new ShortenTweetParams();
        t.service = service;
        t.ctx = ctx;
        t.textMessage = textMessage;
        t.text = textMessage.getText().toString();
        t.username = username;
        t.password = password;

        return t;
    }
    
    /**
     * Splits text by space and finds any part starting with http://, Http:// or https://, then replaces that long URL with a shorter one
     * @param text - text to shorten
     * @param shortening_service - The shortening service to use: tinyurl.com, is.gd or bit.ly
     * @param login - Username for services requiring it i.e. bit.ly
     * @param api_key - Password for services requiring it i.e. bit.ly
     * @return a String object with all the links shortened
     */
    public static String shortify_text(Context ctx, String text, String shortening_service, String login, String api_key) {
        String out = "";
        String[] text_parts = text.split(" ");

        for (int i=0; i<text_parts.length;i++)
        {
            if (text_parts[i].startsWith("http://") || text_parts[i].startsWith("Http://") || text_parts[i].startsWith("https://"))
            {
                out += " " + getShortifiedUrl(ctx, text_parts[i], shortening_service, login, api_key); 

            }else
            {
                out += " " + text_parts[i];
            }
        }

        return out;

    }
    
    /**
     * Shortens a URL using Bit.ly
     * @param url URL to shorten
     * @param login Bit.ly username
     * @param apikey Bit.ly password
     * @return a String that is a URL shortened by Bit.ly
     */
    public static String urlBity(String url, String login, String apikey){
    	String longUrl = URLEncoder.encode(url.replace("http://http://", "http://")).replace("http://maps.google.com", "http://maps.google.com/");
    	Log.i(TAG,"longUrl: "+longUrl);
		String page = HttpTransport.apiGet(TwitterApiWrapper.httpClient, "https://api.bit.ly/shorten?version=2.0.1&history=1&longUrl="+longUrl+"&login="+login+"&apiKey="+apikey);
		String s = "";
		try {
			JSONObject json = new JSONObject(page);
			//Get the part of the json that holds the URL to get just our URL
			JSONObject localJsonObject = json.getJSONObject("results").getJSONObject(url);
			//Get the short version of the URL from the json
			s = (String)localJsonObject.get("shortUrl"); 
		}catch (JSONException e) {
			s = url; //Something went wrong return the url unshortened
		}
				
		return s;
    }

    /**
     * Validates a Bit.ly username and password
     * @param login Bit.ly username
     * @param api_key Bit.ly password
     * @return a boolean indicating if the Bit.ly username and password are valid 
     */
    public static boolean verfiyBitlyLogin(String login, String api_key)
    {
    	boolean valid = false;
    	
    	String user_info = "https://api.bit.ly/errors?version=2.0.1&login="+ login +"&apiKey="+ api_key;
    	String page = HttpTransport.apiGet(TwitterApiWrapper.httpClient, user_info);
    	
    	//Simple test for login errors
    	if(page.contains("You must be authenticated to access errors")){
    		valid = false;
    	}
    	else{
    		valid = true;
    	}
    	
		return valid;
    }
    
    /**
     * Shortens a URL using Tiny URL
     * @param url
     * @return a String that is a link using http://tinyurl.com 
     */
    public static String urlTinyUrl(String url) {
    	String page = HttpTransport.apiGet(TwitterApiWrapper.httpClient, "http://tinyurl.com/api-create.php?url=" + URLEncoder.encode(url.replace("http://http://", "http://")));
			
		return page;
	}

    /**
     * Shortens a URl using is.gd
     * @param url
     * @return a string that is a link using http://is.gd
     */
    public static String urlIsGd(String url) {
        String page = HttpTransport.apiGet(TwitterApiWrapper.httpClient, "http://is.gd/api.php?longurl=" + URLEncoder.encode(url.replace("http://http://", "http://")));
        if (page.contains("on our blacklist"))
            return url;
        else
            return page;
    }
    
    /**
     * Return a shortified URL.
     * @param url to be shortified
     * @param shortening_service - String representing the service used to shorten the URL
     * @return a shortified URL
     */
    public static String getShortifiedUrl(Context ctx, String url, String shortening_service, String login, String api_key){
    	String short_form = url;

        try {
            if (shortening_service.equals("tinyurl.com"))
                short_form = urlTinyUrl(url);
            else if (shortening_service.equals("is.gd"))
                short_form = urlIsGd(url);
            else if (shortening_service.equals("bit.ly"))
                short_form = urlBity(url, login, api_key);
            else if (shortening_service.equals("disabled"))
                return url;
            else
                short_form = urlIsGd(url);
        } 
        catch (Exception e)
        {
            // on any failure the url stays unshortened
            short_form = url;
        }
        
		return short_form;
    }

    /**
     * Background task to shorten URLs within the text of a post for sending back to Twitter
     */
    public static class ShortenLinksTask extends AsyncTask<ShortenLinks.ShortenTweetParams, Integer, ShortenLinks.ShortenTweetParams> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ShortenTweetParams doInBackground(ShortenTweetParams... params) {
            ShortenTweetParams t = params[0];
            t.result = shortify_text(t.ctx, t.text, t.service, t.username, t.password);
            return t;
        }

        @Override
        protected void onPostExecute(ShortenTweetParams task) {
            if (task.result != null) {
                task.textMessage.setText(task.result.trim());
            }
            else {
                task.ctx.showDialog(1);
            }
        }
    }

    public static class ShortenTweetParams {
        Activity ctx;
        EditText textMessage;
        String text, service, username, password, result;
    }

}
