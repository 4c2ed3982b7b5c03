/*
 * Replaces links in a message with short ones from a chosen shortening service. A caller snapshots
 * an EditText into ShortenTweetParams with getInstance and runs ShortenLinksTask. The network
 * calls run in doInBackground, and onPostExecute writes the trimmed result back to the EditText on
 * the UI thread. Each service helper does a GET through HttpTransport.apiGet on the shared
 * TwitterApiWrapper.httpClient, and any failure falls back to the original URL.
 */
package com.torviren.misc;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortenLinks {

	private static String TAG = "ShortenLinks";

	public static ShortenTweetParams getInstance(Activity ctx, String service, EditText textMessage, String username, String password) {
		ShortenTweetParams t = new ShortenTweetParams();
		t.service = service;
		t.ctx = ctx;
		t.textMessage = textMessage;
		// Copies the text at call time, so anything typed later is overwritten when the task
		// writes its result back.
		t.text = textMessage.getText().toString();
		t.username = username;
		t.password = password;
		return t;
	}



	public static String shortify_text(Context ctx, String text, String shorteningService, String username, String password) {
		String out="";
		String[] text_parts = text.split(" ");
		for (int i=0;i<text_parts.length;i++){
			if (text_parts[i].startsWith("http://") || text_parts[i].startsWith("Http://")||text_parts[i].startsWith("https://")) {
				out+=" "+getShortifiedUrl(ctx, text_parts[i], shorteningService, username, password);
			}
			else {
				out+=" "+text_parts[i];
			}
		}
		return out;
	}

	public static String urlBity( String url, String login, String apikey ) {
		String longUrl = URLEncoder.encode(url.replace("http://http://", "http://"));
		longUrl = longUrl.replace("http://maps.google.com", "http://maps.google.com/");
		Log.i(TAG,"longUrl: "+longUrl);
		JSONObject jsonObject;
		// The login and apikey values are appended without encoding.
		String page = HttpTransport.apiGet(TwitterApiWrapper.httpClient, "https://api.bit.ly/shorten?version=2.0.1&history=1&longUrl="+longUrl+"&login="+login+"&apiKey="+apikey);
		String s = null;
		try {
			jsonObject = new JSONObject( page );
			// The short URL is looked up under "results" keyed by the original, unencoded url. Any
			// JSON error, including a missing key, returns the url unchanged.
			s = (String)jsonObject.getJSONObject("results").getJSONObject(url).get("shortUrl");
		} catch (JSONException e) {
			s = url;
		}
		return s;
	}

	public static boolean verfiyBitlyLogin(String login, String apikey) {
		String url = "https://api.bit.ly/errors?version=2.0.1&login="+login+"&apiKey="+apikey;
		String result = HttpTransport.apiGet(TwitterApiWrapper.httpClient, url);
		// The login counts as valid unless the reply contains exactly this error text, so any
		// other reply, including an unrelated error, returns true.
		if (result.contains("You must be authenticated to access errors")) {
			return false;
		}
		return true;
	}

	public static String urlTinyUrl(String url) {
		// Returns the response body as it is, with no check that it holds a URL.
		String page = HttpTransport.apiGet(TwitterApiWrapper.httpClient, "http://tinyurl.com/api-create.php?url="+URLEncoder.encode(url.replace("http://http://", "http://")));
		return page;
	}

	public static String urlIsGd(String url) {
		String page = HttpTransport.apiGet(TwitterApiWrapper.httpClient, "http://is.gd/api.php?longurl="+URLEncoder.encode(url.replace("http://http://", "http://")));
		// A blacklist message returns the original url; any other body is taken to be the short
		// URL.
		if (page.contains("on our blacklist")) {
			return url;
		}
		return page;
	}

	public static String getShortifiedUrl(Context ctx, String url, String shorteningService, String username, String password) {
		String s = null;
		try {
			// Unknown service names fall back to is.gd, and "disabled" skips shortening. Any
			// exception, including one from a null service name, returns the url unchanged.
			if (shorteningService.equals("tinyurl.com")){
				s = urlTinyUrl(url);
			}
			else if (shorteningService.equals("is.gd")) {
				s = urlIsGd(url);
			}
			else if (shorteningService.equals("bit.ly")) {
				s = urlBity(url, username, password);
			}
			else if (shorteningService.equals("disabled")) {
				s= url;
			}	
			else
			{
				s=urlIsGd(url);
			}
		} catch (Exception e) {
			s = url;
		}
		return s;
	}


	public static class ShortenTweetParams{
		Activity ctx;
		EditText textMessage;
		String text;
		String service;
		String result;
		String username;
		String password;
	}

	public static class ShortenLinksTask extends
	AsyncTask<ShortenTweetParams, Integer, ShortenTweetParams> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(ShortenTweetParams task) {
			// A null result shows dialog id 1 on the activity and leaves the text as it was.
			if (task.result != null) {
				task.textMessage.setText(task.result.trim());
			}
			else {
				task.ctx.showDialog(1);
			}
		}
		@Override
		protected ShortenTweetParams doInBackground(ShortenTweetParams... params) {
			// Only the first params entry is processed.
			ShortenTweetParams t = params[0];
			t.result = shortify_text(t.ctx, t.text, t.service, t.username, t.password);
			return t;
		}
	}


}
