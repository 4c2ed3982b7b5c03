/*
 * Stores long status text with the Twitlonger web service and expands Twitlonger links back into
 * full text. A caller builds a TwitLonger holder with getInstance, then runs a
 * TwitLongerShortenTask subclass. Its background step calls post, which form-posts the text and
 * lets parseResponse overwrite the holder's message and message_id from the XML reply. Back on the
 * UI thread, the task puts the returned text into the edit box or reports failure through the
 * subclass callbacks. set posts a message id together with a tweet id, and get expands a message
 * holding a tl.gd or twitlonger show link by fetching and parsing the stored content.
 */
package com.galvibex.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;

import com.galvibex.R;
import com.solronex.helper.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class TwitlongerApi {
	private static final String TAG = "TwitlongerApi";
	private static final String API_NAME = "twidroyd";
	private static final String API_KEY = "YOUR_TWITLONGER_API_KEY";	
	// TWITLONGER - PATTERN MATCHING
	public static final Pattern TWITLONGER_MATCHER = Pattern.compile("http://tl.gd/([A-Za-z0-9]+)");
	public static final Pattern TWITLONGER_MATCHER2 = Pattern.compile("http://www.twitlonger.com/show/([A-Za-z0-9]+)");

	
	/**
	 * Shared state between the task and post: message starts as the editor text and is later
	 * replaced by the service's text, or set to null to signal failure.
	 */
	public static class TwitLonger {
		Activity ctx;
		String message;
		EditText textMessage;
		/**
		 * The default -1 and a null in_reply_user keep the reply fields out of the posted form.
		 */
		long in_reply = -1;
		String in_reply_user = null;
		public String message_id;
		TwitterAccount account;
	}

	/**
	 * res_message is a string resource id, and the single OK button only dismisses the dialog.
	 */
	public static class TwitLongerErrorDialog extends AlertDialog {

		public TwitLongerErrorDialog(Context context, int res_message) {
			super(context);
			this.setTitle(context.getText(R.string.dialog_twitlonger_error_title));
			this.setMessage(context.getText(res_message));
			setButton(context.getText(R.string.general_ok),new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();					
				}});
		}
	}

	
	public static TwitLonger getInstance(Activity ctx, EditText textMessage, TwitterAccount account, long in_reply, String in_reply_user) {
		TwitLonger t = new TwitLonger();
		t.ctx = ctx;
		t.textMessage = textMessage;
		// The text is read once here, so edits made in the box after this call are not posted.
		t.message = textMessage.getText().toString();
		t.in_reply = in_reply;
		t.in_reply_user = in_reply_user;
		t.account = account;
		return t;
	}
		
	
	/**
	 * Subclasses supply the two callbacks, and only the first TwitLonger passed to execute is
	 * processed.
	 */
	public static abstract class TwitLongerShortenTask extends AsyncTask<TwitLonger, Integer, TwitLonger> {
		public TwitLongerShortenTask() {
			
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected TwitLonger doInBackground(TwitLonger... ts) {
			TwitLonger t = ts[0];			
			try {
				// post returns null when the request fails, leaving the text unshortened.
				if (TwitlongerApi.post(t, TwitterApiWrapper.httpClient) == null) t.message = null;
			} catch (Exception e) {
				t.message = null;
				e.printStackTrace();
			}
			return t;
		}
	
		@Override
		protected void onPostExecute(TwitLonger task) {
			// onPostExecute runs on the UI thread, which is why the edit box is updated here and
			// not in doInBackground. On error the box keeps its original text.
			if (task.message!=null) {
				task.textMessage.setText(task.message);	
				onTwitLongerTaskFinished(task);
			} else {
				onTwitLongerTaskError(task);					
			}
		}
		
		public abstract void onTwitLongerTaskFinished(TwitLonger task);
		public abstract void onTwitLongerTaskError(TwitLonger task);
	}

	
	
	/**
	 * POST status updates to twitlonger if needed
	 * 
	 * @param task
	 * @param httpclient
	 * @return
	 */
	public static String post(TwitLonger task, HttpClient httpclient) {
		HttpPost method = new HttpPost("http://www.twitlonger.com/api_post");
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("application", API_NAME));
		pairs.add(new BasicNameValuePair("api_key", API_KEY));
		pairs.add(new BasicNameValuePair("username", task.account.getUsername()));
		pairs.add(new BasicNameValuePair("message", task.message));

		// A reply id is sent only when positive, so 0 and the default -1 both omit it.
		if (task.in_reply > 0)
			pairs.add(new BasicNameValuePair("in_reply", String.valueOf(task.in_reply)));

		if (task.in_reply_user != null)
			pairs.add(new BasicNameValuePair("in_reply_user", task.in_reply_user));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
			method.setEntity(entity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}

		try {
			HttpResponse response = httpclient.execute(method);
			if (response != null) {
				// parseResponse mutates the task in place, so task.message now holds the service's
				// content. A TwitterException from parsing falls into the generic catch and yields
				// null.
				String page = HttpTransport.getResponse(response.getEntity());
				parseResponse(page, task);
				return task.message;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The response is never read and failures are only printed, so callers get no signal of
	 * success.
	 */
	public static void set(HttpClient httpclient, String message_id, long tweet_id) {
		HttpPost method = new HttpPost("http://www.twitlonger.com/api_set_id");

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("application", API_NAME));
		pairs.add(new BasicNameValuePair("api_key", API_KEY));
		pairs.add(new BasicNameValuePair("message_id", message_id));
		pairs.add(new BasicNameValuePair("twitter_id", String.valueOf(tweet_id)));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
			method.setEntity(entity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			httpclient.execute(method);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String get(String message) {
		try {			
			Matcher m = TwitlongerApi.TWITLONGER_MATCHER.matcher(message);
			if (m.find()) {
				String message_id = m.group(1);
				return parseResponseContent(HttpTransport.apiGet(TwitterApiWrapper.httpClient,"http://www.twitlonger.com/api_read/" + message_id));
			} else {
				Matcher m2 = TwitlongerApi.TWITLONGER_MATCHER2.matcher(message);
				if (m2.find()) {
					String message_id = m2.group(1);
					return parseResponseContent(HttpTransport.apiGet(TwitterApiWrapper.httpClient,"http://www.twitlonger.com/api_read/" + message_id));
				}
			}
		} catch (Exception e) {
		}
		
		// This is reached when neither pattern matches or when any fetch or parse step throws, so
		// the input comes back unchanged.
		return message;
	}

	
	/**
	 * An error element anywhere in the reply aborts the parse. Otherwise the first child node
	 * values of the first content and id elements are taken. A missing element raises a
	 * NullPointerException, which is rewrapped below.
	 */
	public static void parseResponse(String xmlresponse, TwitLonger t) {
		try {
			// 0. Prepare DOM document builder
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			// never resolve external entities from the remote response
			domparser.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// 1. Create input source
			InputSource is = new InputSource(new StringReader(xmlresponse));

			// 2. Parse document (throws parsing errors)
			Document doc = domparser.parse(is);

			// 3. Check error tag (throws twitter api based error)
			NodeList rsp_elem = doc.getElementsByTagName("error");
			if (rsp_elem.getLength() > 0) {
				throw new TwitterException(rsp_elem.item(0).getTextContent());
			}

			// 4. Retrive content
			String twitlonger_message = doc.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue();

			// 5. Retrieve message ID
			t.message_id = doc.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue();
			
			// message is assigned last, so a failure while reading the id leaves message
			// unchanged.
			t.message = twitlonger_message;

		} catch (Exception e) {
			// Every failure, including the TwitterException from step 3, is rewrapped. The method
			// declares no throws, so TwitterException is unchecked.
			throw new TwitterException(e);
		}

	}



	/**
	 * Parses the same way as parseResponse, but it logs the raw XML and returns the content after
	 * StringUtils.unescapeHTML, without touching any holder.
	 */
	public static String parseResponseContent(String xmlresponse) {
		try {
			Log.i(TAG,"XML RESPONSE: " + xmlresponse);
			// 0. Prepare DOM document builder
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			// never resolve external entities from the remote response
			domparser.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// 1. Create input source
			InputSource is = new InputSource(new StringReader(xmlresponse));

			// 2. Parse document (throws parsing errors)
			Document doc = domparser.parse(is);

			// 3. Check error tag (throws twitter api based error)
			NodeList rsp_elem = doc.getElementsByTagName("error");
			if (rsp_elem.getLength() > 0) {
				throw new TwitterException(rsp_elem.item(0).getTextContent());
			}

			// 4. Retrive content
			
			String twitlonger_message = StringUtils.unescapeHTML(doc.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue(), 0);

			return twitlonger_message;

		} catch (Exception e) {
			// get catches this exception and falls back to the original message.
			throw new TwitterException(e);
		}

	}
}
