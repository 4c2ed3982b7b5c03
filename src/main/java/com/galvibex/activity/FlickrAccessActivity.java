/*
 * Signs a user in to Flickr in a WebView and stores the token that results. onCreate reads the API
 * key and signing secret from extras, clears cookies and cache, and loads a signed auth URL asking
 * for write permission. When the page redirects to the callback URL with a frob, GetFlickrKeysTask
 * trades it for a token over the REST API in the background, saves it in preferences and finishes
 * with RESULT_OK. Load errors, bad responses or landing on the Flickr home page end with
 * RESULT_CANCELED.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.net.api.image.FlickrAPI;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickrAccessActivity extends Activity {
	public static final String PARAM_API_KEY = "PARMAAPIKEY";
	/**
	 * The value under this key goes in as the second argument to calculateAPISig; it is not put
	 * into any URL as given.
	 */
	public static final String PARAM_API_SIG = "PARMAAPISIG";
	public static final int ACTIVITY_REQUEST_CODE = 54687;

	private WebView webView;
	private ProgressDialog progress;

	private String api_key = "";
	private String api_sig = "";

	private void hideProgress() {
		// Only a dialog that is showing gets dismissed; an IllegalArgumentException from dismiss
		// is ignored.
		if (progress != null && progress.isShowing()) {
			try {
				progress.dismiss();
			} catch (IllegalArgumentException e) {
				// who cares, we dont
			}
		}
	}

	private void showProgress() {
		// Stops a second dialog from stacking on top of one that is already showing.
		if (progress == null || !progress.isShowing()) {
			progress = new com.galvibex.ui.widgets.ProgressDialog(this);
			progress.setMessage(CrashAvoidanceHelper.getString(FlickrAccessActivity.this, R.string.info_loading));
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			progress.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// When the intent carries no extras at all, getExtras() returns null, this throws, and the
		// activity ends with RESULT_CANCELED.
		try {
			api_key = intent.getExtras().getString(PARAM_API_KEY);
			api_sig = intent.getExtras().getString(PARAM_API_SIG);
		} catch (Exception e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		webView = new WebView(this);

		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setSavePassword(false);
		ws.setSaveFormData(false);

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();

		// Removing every cookie and clearing the cache make the login start without any earlier
		// session.
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();

		webView.clearCache(true);

		setContentView(webView);

		// The dialog stays up until the first page has finished loading.
		showProgress();

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgress();
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any page load error cancels the whole login.
				setResult(RESULT_CANCELED);
				finish();
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView
			 * , java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The callback carries the frob as a query parameter. Returning true keeps the
				// WebView from loading the callback itself. An empty or missing frob falls through
				// to return false.
				if (url.startsWith("http://app-callback.example/callback")) {
					try {
						Uri uri = Uri.parse(url);
						String frob = uri.getQueryParameter("frob");

						if (frob != null && frob.length() > 0) {
							uri.getQueryParameter(frob);

							// Parameters sit in a TreeMap ordered by FlickrTreeMapComparator, and
							// doInBackground signs this same map, so the signature covers exactly
							// these four entries.
							TreeMap<String, String> paramsMap = new TreeMap<>(new FlickrAPI.FlickrTreeMapComparator());
							paramsMap.put("api_key", api_key);
							paramsMap.put("method", "flickr.auth.getToken");
							paramsMap.put("format", "json");
							paramsMap.put("frob", frob);

							GetFlickrKeysTask task = new GetFlickrKeysTask();
							task.execute(paramsMap);

							return true;
						}
					} catch (Exception e) {
						// Any failure while parsing the callback or starting the task cancels the
						// login.
						setResult(RESULT_CANCELED);
						finish();
						UCLogger.e("FLickrAccessActivity", "Can/'t get Flickr access code", e);
					}
				} else if (url.equalsIgnoreCase("https://www.flickr.com/") || url.equalsIgnoreCase("http://www.flickr.com/")) {
					// Ending up on the Flickr home page means authorization did not reach the
					// callback.
					setResult(RESULT_CANCELED);
					finish();
				}
				// Any other URL loads normally in the WebView.
				return false;
			}

		});

		TreeMap<String, String> paramsMap = new TreeMap<>(new FlickrAPI.FlickrTreeMapComparator());
		paramsMap.put("api_key", api_key);
		paramsMap.put("perms", "write");
		// This local variable shadows the field: the field's secret is the signing input, and the
		// result signs only api_key and perms, the same two parameters that are sent.
		String api_sig = FlickrAPI.calculateAPISig(paramsMap, this.api_sig);
		String url = "https://flickr.com/services/auth/?api_key=" + api_key + "&perms=write&api_sig=" + api_sig;
		webView.loadUrl(url);

	}

	private class GetFlickrKeysTask extends AsyncTask<TreeMap<String, String>, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			if (result != null && result.length() > 0) {
				// The response is cut from the first "{" to the last "}"; for cb({"a":1})
				// firstIndex is 3 and lastIndex is 10, which leaves {"a":1}.
				int firstIndex = result.indexOf("{");
				int lastIndex = result.lastIndexOf("}") + 1;
				// No brace, or a "}" only before the first "{", means nothing parseable, so the
				// login is cancelled.
				if (firstIndex < 0 || lastIndex <= firstIndex) {
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
				result = result.substring(firstIndex, lastIndex);
				JSONObject o;
				try {
					o = new JSONObject(result);
					// The token is expected at auth.token._content; any missing key throws
					// JSONException and the result becomes RESULT_CANCELED.
					JSONObject auth = o.getJSONObject("auth");
					JSONObject token = auth.getJSONObject("token");
					String token_content = token.getString("_content");

					UberSocialApplication app = UberSocialApplication.getApp();
					UberSocialPreferences preferences = app.getPrefs();
					preferences.storeFlickrKey(token_content);

					setResult(RESULT_OK);
				} catch (JSONException e) {
					e.printStackTrace();
					setResult(RESULT_CANCELED);
				}
			} else {
				setResult(RESULT_CANCELED);
			}
			// Reached after success, a JSON error or an empty response, so the activity always
			// closes once the exchange is done.
			finish();
		}

		@Override
		protected String doInBackground(TreeMap<String, String>... params) {
			String cbpath = "https://api.flickr.com/services/rest/";
			HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
			try {
				String frob = params[0].get("frob");
				String getUrl = cbpath + "?api_key=" + params[0].get("api_key") + "&frob=" + frob + "&method=" + params[0].get("method") + "&format="
						+ params[0].get("format") + "&api_sig=" + FlickrAPI.calculateAPISig(params[0], api_sig);
				return HttpTransport.httpGetString(getUrl, null, returnCode);
			} catch (Exception e) {
				UCLogger.i("", "Auth failed: " + e.toString());
				// Returning null on any exception makes onPostExecute cancel the login.
				return null;
			}
		}
	}

	private class ExchangeOldTokenToOAuthTask extends AsyncTask<TreeMap<String, String>, Void, String> {

		@Override
		protected void onPostExecute(String result) {

		}

		@Override
		protected String doInBackground(TreeMap<String, String>... params) {
			String cbpath = "https://api.flickr.com/services/rest/";
			HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
			try {
				// Builds the same signed GET as GetFlickrKeysTask, without a frob parameter.
				String getUrl = cbpath + "?api_key=" + params[0].get("api_key") + "&method=" + params[0].get("method") + "&format=" + params[0].get("format") + "&api_sig=" +
						FlickrAPI.calculateAPISig(params[0], api_sig);
				return HttpTransport.httpGetString(getUrl, null, returnCode);
			} catch (Exception e) {
				UCLogger.i("", "Auth failed: " + e.toString());
				return null;
			}
		}

	}

}
