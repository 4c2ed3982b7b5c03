/*
 * Connects ad creatives running in an AdWebView to native Android features: sharing text, links
 * and images, checking whether a URL can be opened, scheduling local notifications, making the ad
 * background transparent and sending scroll data to the page. Calls from JavaScript enter the
 * JavascriptBridgeImpl methods, which post their work to the main thread and answer by loading a
 * javascript: URL that calls vrvsdk.executeCallback or vrvsdk.executeListener in the page. An
 * image share first downloads the image, showing a progress dialog, then builds a service-specific
 * intent and starts it. When storage permission is missing and the SDK handles the request, the
 * share arguments are kept in a broadcast receiver until permission is granted. The progress
 * dialog field is shared by the download, share, progress and detach paths.
 */
package com.garrotor.advert.internal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.VRVSDKJavascriptInterface;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.mraidtools.Dialogs;
import com.garrotor.advert.internal.mraidtools.DownloadImageTask;
import com.garrotor.advert.internal.mraidtools.ProgressUpdate;
import com.garrotor.advert.permissions.Permission;
import com.garrotor.advert.permissions.PermissionHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A proxy connecting Verve Javascript Bridge with Java implementation according to API spec.
 */
public class VRVSDKBridge {
	
	/**
	 * Weak, so the bridge does not keep the ad view alive; it starts as an empty reference so
	 * get() can be called before the constructor assigns it.
	 */
	private WeakReference<AdView> adView = new WeakReference<AdView>(null);
	/**
	 * Object exposed to page scripts; the constructor wraps a JavascriptBridgeImpl in a
	 * VRVSDKJavascriptCallsProxy, and the Java side also calls through it (scroll data, resumed
	 * downloads).
	 */
	VRVSDKJavascriptInterface jsInterface;
	/**
	 * Set by handleDownload, updated by progressUpdate, and cleared both by runShareIntent and by
	 * onAdViewDetached.
	 */
	private ProgressDialog progressDialog;
	private AdWebView webView;
	/**
	 * Created lazily on Android 6.0 and later by registerShareReceiver and released by
	 * unregisterShareReceiver; a single instance holds the arguments of the pending share.
	 */
	private ShareRequestReceiver shareReceiver;
	
	/**
	 * Constructor.
	 * @param adView instance of AdView implementation
	 * @param webView instance of WebView implementation, used to set Javascript interface.
	 */
	public VRVSDKBridge(AdView adView, AdWebView webView) {
		this.adView =  new WeakReference<AdView>(adView);
		this.webView = webView;
		// The same implementation object answers page calls and the Java-side calls made through
		// jsInterface.
		this.jsInterface = new VRVSDKJavascriptCallsProxy(new JavascriptBridgeImpl());
	}

	private Context getWebViewContext()
	{
		return this.webView.getContext();
	}
	
	
	/**
	 * Holds the arguments of a share that waits for storage permission; each setter overwrites the
	 * last value, so a second share before the grant replaces the first one.
	 */
	abstract class ShareRequestReceiver extends DownloadPermissionReceiver {
		protected String service;
		protected String text;
		protected String imageUrl;
		protected String callbackId;
		
		public void setService(String service) {
			this.service = service;
		}
		public void setText(String text) {
			this.text = text;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}	
		public void setCallbackId(String callbackId) {
			this.callbackId = callbackId;
		}
	}
	
	/**
	 * Registers at most one receiver, and only on Android 6.0 and later, listening on the local
	 * broadcast action "RequestPermissionActivity.Broadcast".
	 */
	private void registerShareReceiver()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (this.shareReceiver == null)
			{
				// Runs once storage permission is granted. It resumes the stored share when
				// imageUrl was set.
				this.shareReceiver = new ShareRequestReceiver() {
					@Override
					public void onStorageGranted()
					{
						// A grant that arrives without a stored image URL does nothing.
						if (this.imageUrl != null)
						{
							jsInterface.handleDownload(service, text, url, imageUrl, callbackId);
						}
					}
				};
				// The application context is used, so registration does not hold the web view's
				// context.
				Context context = this.getWebViewContext().getApplicationContext();
				LocalBroadcastManager.getInstance(context).registerReceiver(shareReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
			}
		}
	}
	
	/**
	 * Does nothing below Android 6.0 or when no receiver was registered; it has to use the same
	 * context source as registration so the unregister call finds the receiver.
	 */
	final void unregisterShareReceiver()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (this.shareReceiver != null)
			{
				Context context = this.getWebViewContext().getApplicationContext();
				LocalBroadcastManager.getInstance(context).unregisterReceiver(shareReceiver);
				// Clearing the field lets a later share register a new receiver.
				shareReceiver = null;
			}
		}
	}
	
	/**
	 * Returns the context of the ad view's parent, or null when the ad view was collected or has
	 * no parent; share uses null to report that the view is not attached.
	 */
	private Context getAdViewContext()
	{
		AdView adView = this.adView.get();
		if (adView != null)
		{
			ViewParent container = adView.getParent();
			if (container != null)
			{
				View view = (View) container;
				return view.getContext();
			}
		}
		return null;
	}
	
	
	/**
	 * A callback to be called when adView is detached from window. A cleanup.
	 */
	public void onAdViewDetached() {
		// Cancels a dialog that is still visible and always drops the reference, so a later
		// progress update or share finds no dialog.
		if (this.progressDialog != null && this.progressDialog.isShowing())
			this.progressDialog.cancel();
		this.progressDialog = null;
	}
	
	public void onScrollData(Point scrollSize, Point scrollPosition) {
		// Builds the JSON by hand; for a size of 320 by 480 the result is {"width":320,
		// "height":480}, and the position becomes {"x":..., "y":...}.
		String sizeResult = "{\"width\":" + scrollSize.x + ", \"height\":" + scrollSize.y + "}";
		String posResult = "{\"x\":" + scrollPosition.x + ", \"y\":" + scrollPosition.y + "}";	
		// The position JSON travels in the second argument, which runListenerFunction passes as
		// the second value of vrvsdk.executeListener.
		jsInterface.sendScrollDataEvent(sizeResult, posResult);
	}
	
	/**
	 * A callback to be called when WebView is created and Javascript interface is expected to be set.
	 * @param webView the web view to attach the Javascript interface to
	 */
	public void initJavascriptInterface(AdWebView webView) {
		// Page scripts reach the bridge through a global object named inova_android_vrvsdk; the
		// interface is added to the web view passed in, not to the stored field.
		webView.addJavascriptInterface(jsInterface, "inova_android_vrvsdk");
	}
	
	private void postToMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private class JavascriptBridgeImpl implements VRVSDKJavascriptInterface {
		
		/**
		 * True only for a non-null string with at least one character, so an empty string counts
		 * as missing.
		 */
		private boolean isValid(String aString) {
			return (aString != null) && (aString.length() > 0);
		}

		/**
		 * Makes a value safe to place inside the single-quoted arguments of a javascript: URL; for
		 * example it's becomes it\'s and a backslash is doubled.
		 */
		private String escapeJsString(String value) {
			if (value == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder(value.length());
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
					case '\\': sb.append("\\\\"); break;
					case '\'': sb.append("\\'"); break;
					case '"': sb.append("\\\""); break;
					// A percent sign is written as a hex escape so it is not read as the start of
					// a URL escape when the javascript: URL is loaded.
					case '%': sb.append("\\x25"); break;
					case '\r': sb.append("\\r"); break;
					// Line and paragraph separators are escaped because they end a string literal
					// in older JavaScript engines.
					case '\u2028': sb.append("\\u2028"); break;
					case '\u2029': sb.append("\\u2029"); break;
					default: sb.append(c);
				}
			}
			return sb.toString();
		}
	
		/**
		 * Calls vrvsdk.executeListener(result, eventName) in the page; nothing runs once the web
		 * view is destroyed.
		 */
		private void runListenerFunction(String result, String eventName) {
			if (webView.isDestroyed())
			{
				Logger.logDebug("VRVSDK executeListener - container destroyed or callback not set");
			}
			else
			{				
				// replace characters that JS will reject (otherwise won't be displayed on webview :-(
				Logger.logDebug("VRVSDK executeListener - result:" + result + eventName);
				// Tabs and newlines are not escaped above; here they are turned into spaces across
				// the whole code string, so a result that contains newlines reaches the page with
				// spaces in their place.
				final String codeString = String.format("javascript:vrvsdk.executeListener('%s','%s');", escapeJsString(result), escapeJsString(eventName))
			    		.replace('\t',' ').replace('\n', ' ');
				webView.loadUrl(codeString);
			}
		}
		
		/**
		 * Same as runListenerFunction, but also skips the call when callbackId is null or empty,
		 * since the page has nothing to call back.
		 */
		private void runCallbackFunction(String result, String callbackId) {
			if (webView.isDestroyed() || callbackId == null || callbackId.length() == 0)
			{
				Logger.logDebug("VRVSDK executeCallback - container destroyed or callback not set");
			}
			else
			{				
				// replace characters that JS will reject (otherwise won't be displayed on webview :-(
				Logger.logDebug("VRVSDK executeCallback - result:" + result);
				final String codeString = String.format("javascript:vrvsdk.executeCallback('%s','%s');", escapeJsString(result), escapeJsString(callbackId))
			    		.replace('\t',' ').replace('\n', ' ');
				webView.loadUrl(codeString);
			}
		}
		
		/**
		 * Builds the standard failure object, e.g. {"success":false,"error":"Service unknown."};
		 * the message is inserted without escaping.
		 */
		private String errorResult(String error) {
			return String.format("{\"success\":false,\"error\":\"%s\"}", error);
		}

		/**
		 * Answers {"success":true,"result":true} when some activity resolves a VIEW intent for the
		 * URL, result false when none does, and an error for a missing URL.
		 */
		@Override
		@JavascriptInterface
		public void canOpen(final String url, final String callbackId) {
			Logger.logDebug("VRVSDK canOpen - url:" + url);
			VRVSDKBridge.this.postToMainThread(new Runnable() {
				public void run() {
					if (!isValid(url))
					{
						runCallbackFunction(errorResult("Invalid Scheme/URL."), callbackId);
						return;
					}
					
					Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					if (Utils.isIntentAvailable(getWebViewContext(), testIntent))
					{
						runCallbackFunction("{\"success\":true,\"result\":true}", callbackId);
					}
					else
					{
						runCallbackFunction("{\"success\":true,\"result\":false}", callbackId);
					}
				}
			});
		}

		/**
		 * Needs at least one of text, URL or image URL. Without an image the intent is started at
		 * once; with one, the ad view must be attached, and the image is downloaded first, either
		 * immediately or after storage permission is granted.
		 */
		@JavascriptInterface
		@Override
		public void share(final String service, final String text, final String url, final String imageUrl, final String callbackId) {
			Logger.logDebug("VRVSDK share - service:" + service + ", text:" + text + ", url:" + url + ", imageUrl:" + imageUrl);
			VRVSDKBridge.this.postToMainThread(new Runnable() {
				public void run() {
					if (!isValid(text) && !isValid(url) && !isValid(imageUrl))
					{
						runCallbackFunction(errorResult("No data to share."), callbackId);
						return;
					}
					
					if (isValid(imageUrl))
					{
						Context adViewContext = getAdViewContext();
						if (adViewContext == null)
						{
							runCallbackFunction(errorResult("AdView is not attached to window."), callbackId);
						}
						else
						{
							// Android 6.0 run time permissions
							if (PermissionHelper.hasStoragePermission(adViewContext) || !VerveAdSDK.instance().handleStoragePermission())
							{
								handleDownload(service, text, url, imageUrl, callbackId);
							}
			             	else	 
			             	{
		 						// Stores every argument on the receiver before asking for
		 						// permission, so onStorageGranted can resume the same share.
		 						registerShareReceiver();
		 	         			shareReceiver.setService(service);
		 	         			shareReceiver.setText(text);
		 	         			shareReceiver.setUrl(url);
		 	         			shareReceiver.setImageUrl(imageUrl);
		 	         			shareReceiver.setCallbackId(callbackId);
		
			 					PermissionHelper.requestPermission(getWebViewContext().getApplicationContext(), Permission.WRITE_STORAGE, 60003);
			             	}
	                   } 
					}
					else
					{
						// A null image file name makes the builders create a text-only intent.
						runShareIntent(service, text, url, null, callbackId);
					}
				}
			});
		}
		
		/**
		 * Not annotated for JavaScript, so pages cannot call it; it is reached from share and from
		 * the permission receiver. The task writes into the public Downloads directory and, on
		 * success or failure, continues with runShareIntent, with or without the file.
		 */
		@Override
		public void handleDownload(final String service, final String text, final String url, final String imageUrl, final String callbackId) {

			final DownloadImageTask task = new DownloadImageTask(imageUrl, new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), new DownloadImageTask.DownloadImageTaskListener() {
				@Override
				public void failed(String filename) {
					Logger.logDebug("VRVSDK share - image download failed.");
					runShareIntent(service, text, url, null, callbackId);
				}
				@Override
				public void successful(String filename) {
					Logger.logDebug("VRVSDK share - image download successful.");
					runShareIntent(service, text, url, filename, callbackId);
				}
				
				@Override
				public void progressUpdate(ProgressUpdate update) {
					// Updates only while the dialog exists and is showing; a negative current or
					// total means the length is unknown and switches to an indeterminate bar.
					if (progressDialog != null && progressDialog.isShowing()) {

						double current = update.getCurrent();
						double total = update.getTotalLength();

						// Total file size is unknown?
						if (current < 0 || total < 0) {
							progressDialog.setIndeterminate(true);

						} else {
							// For 512 of 2048 bytes this gives 25; capping current at total keeps
							// the value at or below 100, and a total of zero gives NaN, which the
							// int cast turns into 0.
							int percentage = (int) ((Math.min(current, total) / total) * 100);
							progressDialog.setIndeterminate(false);
							progressDialog.setProgress(percentage);
							progressDialog.setMax(100);
						}
					}
				}
			});
			
			// The dialog is built on the ad view's parent context rather than the web view's
			// context.
			Context ctx = getAdViewContext();
			
			// Cancelling the dialog cancels the download without interrupting it.
			progressDialog = Dialogs.createProgressDialog(ctx, new Dialogs.ProgressDialogListener() {

				@Override
				public void onCancel() {
					Logger.logDebug("VRVSDK share - image download canceled.");
					task.cancel(false);
				}

			}, "Preparing content. Please wait...", "Cancel");
			progressDialog.show();
			// The dialog is shown before the task starts, so early progress updates find it
			// showing.
			task.execute();
		}

		/**
		 * Closes any progress dialog, picks an intent builder by the service name
		 * (case-insensitive), starts the intent from the web view's context and reports the
		 * outcome to the page callback.
		 */
		@Override
		public void runShareIntent(String service, String text, String url, String imageFileName, String callbackId) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			
			Intent intent = null;
			// Only a null service selects the default share; an empty or unknown name ends with
			// Service unknown.
			if ("text".equalsIgnoreCase(service))
			{
				intent = prepareTextShareIntent(text, url, imageFileName);
			}
			else if ("mail".equalsIgnoreCase(service))
			{
				intent = prepareEmailShareIntent(text, url, imageFileName);
			}
			else if ("twitter".equalsIgnoreCase(service))
			{
				intent = prepareTwitterShareIntent(text, url, imageFileName);
			}
			else if ("facebook".equalsIgnoreCase(service))
			{
				intent = prepareFacebookShareIntent(text, url, imageFileName);
			}
			else if (service == null)
			{
				// no service specified
				intent = prepareDefaultShareIntent(text, url, imageFileName);
			}
			else
			{
				// Returns before startActivity, so no activity is started.
				runCallbackFunction(errorResult("Service unknown."), callbackId);
				return;
			}
			
			// The Twitter, Facebook, text and mail builders can return null; that value still
			// reaches startActivity here, and any exception thrown while starting is reported as
			// Service unavailable.
			try
			{
				Context context = getWebViewContext();
				context.startActivity(intent);
				runCallbackFunction("{\"success\":true}", callbackId);
			}
			catch (Exception e)
			{
				runCallbackFunction(errorResult("Service unavailable."), callbackId);
			}
			
		}
		

		private Intent prepareDefaultShareIntent(String text, String url, String imageFileName) {
			Intent shareIntent;
			String message = "";
			if (text != null && url != null)
				message = String.format("%s\n\n%s", text, url);
			else if (text != null)
				message = text;
			else if (url != null)
				message = url;
			
			// A file name is attached only when non-empty; the file URI comes straight from the
			// path.
			if (isValid(imageFileName)) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFileName)));
				shareIntent.setType("image/*");
			} else {
				shareIntent = new Intent(Intent.ACTION_SEND);  
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);  
				shareIntent.setType("text/plain"); 
			}	
			return shareIntent;
		}
		
		/**
		 * Uses the same message rules as the default share. With an image it finds the apps that
		 * handle an mms: SENDTO and targets them; without one it opens an sms: SENDTO with the
		 * message in sms_body.
		 */
		private Intent prepareTextShareIntent(String text, String url, String imageFileName) {
			Intent shareIntent = null;
			String message = "";
			if (text != null && url != null)
				message = String.format("%s\n\n%s", text, url);
			else if (text != null)
				message = text;
			else if (url != null)
				message = url;
			
			// both text and media
			if (isValid(imageFileName))
			{
 
				Intent testIntent = new Intent(Intent.ACTION_SENDTO);
				testIntent.setData(Uri.parse("mms:"));
				
				// Returns null when no app handles mms:, targets the app directly when there is
				// exactly one, and otherwise builds a chooser.
				List<ResolveInfo> infos = getWebViewContext().getPackageManager().queryIntentActivities(testIntent, 0);
				
				// only one possible handler -> use it
				if (infos.size() == 1)
				{
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFileName)));
					shareIntent.setType("image/*");
					shareIntent.setPackage(infos.get(0).activityInfo.packageName);
				}
				// no handler -> return null
				else if (infos.size() == 0)
				{
					shareIntent = null;
				}
				// more than one -> sort and return chooser
				else
				{
					// Intents are sorted by app label; the last one becomes the chooser's main
					// intent and the rest go in EXTRA_INITIAL_INTENTS, so labels A, B, C make C
					// the main intent with A and B listed before it.
					List<Intent> shareIntents = new ArrayList<Intent>();
					Collections.sort(infos, new LabelComparator());
					for(ResolveInfo info : infos) {
						Intent innerShareIntent = new Intent(Intent.ACTION_SEND);
						innerShareIntent.putExtra(Intent.EXTRA_TEXT, message);
						innerShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFileName)));
						innerShareIntent.setType("image/*");
						innerShareIntent.setPackage(info.activityInfo.packageName);

						shareIntents.add(innerShareIntent);
					}

					shareIntent = Intent.createChooser(shareIntents.remove(shareIntents.size()-1),"Complete action using");
					shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[]{}));
				}
			}
			// text only
			else
			{
				// The message travels in the sms_body extra, which messaging apps read for SMS
				// text.
				shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
				shareIntent.putExtra("sms_body", message);
			}
			return shareIntent;
		}
		
		/**
		 * Mirrors the text share, but probes handlers with a mailto: SENDTO, and without an image
		 * returns a mailto: SENDTO carrying the message as EXTRA_TEXT.
		 */
		private Intent prepareEmailShareIntent(String text, String url, String imageFileName) {
			Intent shareIntent = null;
			String message = "";
			if (text != null && url != null)
				message = String.format("%s\n\n%s", text, url);
			else if (text != null)
				message = text;
			else if (url != null)
				message = url;
			
			// both text and media
			if (isValid(imageFileName))
			{
 
				Intent testIntent = new Intent(Intent.ACTION_SENDTO);
				testIntent.setData(Uri.parse("mailto:"));
				
				List<ResolveInfo> infos = getWebViewContext().getPackageManager().queryIntentActivities(testIntent, 0);
				
				// only one possible handler -> use it
				if (infos.size() == 1)
				{
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFileName)));
					shareIntent.setType("image/*");
					shareIntent.setPackage(infos.get(0).activityInfo.packageName);
				}
				// no handler -> return null
				else if (infos.size() == 0)
				{
					shareIntent = null;
				}
				// more than one -> sort and return chooser
				else
				{
					List<Intent> shareIntents = new ArrayList<Intent>();
					Collections.sort(infos, new LabelComparator());
					for(ResolveInfo info : infos) {
						Intent innerShareIntent = new Intent(Intent.ACTION_SEND);
						innerShareIntent.putExtra(Intent.EXTRA_TEXT, message);
						innerShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFileName)));
						innerShareIntent.setType("image/*");
						innerShareIntent.setPackage(info.activityInfo.packageName);

						shareIntents.add(innerShareIntent);
					}

					shareIntent = Intent.createChooser(shareIntents.remove(shareIntents.size()-1),"Complete action using");
					shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[]{}));
				}
			}
			// text only
			else
			{
				shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			}
			return shareIntent;
		}

		// Twitter Client package name:  com.twitter.android
		private Intent prepareTwitterShareIntent(String text, String url, String imageFileName) {
			// Text and URL are joined with a comma and space here, unlike the blank line used by
			// the other builders.
			String name = "com.twitter.android";
			Intent shareIntent;
			String message = "";
			if (text != null && url != null)
				message = String.format("%s, %s", text, url);
			else if (text != null)
				message = text;
			else if (url != null)
				message = url;
			
			// picture + text
			if (isValid(imageFileName)) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFileName)));
				shareIntent.setType("image/*");
			} else {
				shareIntent = new Intent(Intent.ACTION_SEND);  
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);  
				shareIntent.setType("text/plain"); 
			}
			
			final PackageManager pm = getWebViewContext().getPackageManager();
		    // Queries the apps that accept this share intent and targets the first whose
		    // lowercased package name starts with the client prefix.
		    List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
		    boolean found = false;
		    for (final ResolveInfo app : activityList) {
		        if ((app.activityInfo.packageName.toLowerCase().startsWith(name))) {
		            shareIntent.setPackage(app.activityInfo.packageName);
		            found = true;
		            break;
		        }
		    }
		    
			// Returns null when no matching app is installed.
			return found ? shareIntent : null;
		}		
		
		// Facebook Client package name: com.facebook.katana
		private Intent prepareFacebookShareIntent(String text, String url, String imageFileName) {
			// The same lookup as the Twitter builder, with a different package prefix and a
			// message that holds only the URL.
			String name = "com.facebook.katana";

			Intent shareIntent;
			String message = "";
			// only the url is shared, the text is ignored
			if (url != null)
				message = url;
			
			// picture + url
			if (isValid(imageFileName)) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFileName)));
				shareIntent.setType("image/*");
			} else {
				shareIntent = new Intent(Intent.ACTION_SEND);  
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);  
				shareIntent.setType("text/plain"); 
			}
			
			final PackageManager pm = getWebViewContext().getPackageManager();
		    List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
		    boolean found = false;
		    for (final ResolveInfo app : activityList) {
		        if ((app.activityInfo.packageName.toLowerCase().startsWith(name))) {
		            shareIntent.setPackage(app.activityInfo.packageName);
		            found = true;
		            break;
		        }
		    }
		    
			return found ? shareIntent : null;
		}
		
		/**
		 * Checks the text, parses the date with Utils.parseLocalNotificationDate, records the
		 * notification in preferences and then schedules it; a missing text or a date that cannot
		 * be parsed returns an error before anything is stored.
		 */
		@Override
		@JavascriptInterface
		public void scheduleLocalNotification(final String text, final String dateString, final String callbackId) {
			Logger.logDebug("VRVSDK scheduleLocalNotification - text:" + text + ", date:" + dateString);
			VRVSDKBridge.this.postToMainThread(new Runnable() {
				public void run() {
					if (!isValid(text))
					{
						runCallbackFunction(errorResult("Notification text missing."), callbackId);
						return;
					}
					
					Date date = Utils.parseLocalNotificationDate(dateString);
					if (date == null)
					{
						runCallbackFunction(errorResult("Notification date missing or invalid."), callbackId);
						return;
					}

					// The raw date string is stored, not the parsed Date, so reading it back
					// parses it again.
					storeLocalNotificationToPref(text, dateString);
					Utils.scheduleLocalNotification(getWebViewContext(), text, date);						
					runCallbackFunction("{\"success\":true}", callbackId);
				}
			});
		}
		
		/**
		 * Reports success even when the ad view has been collected and nothing was changed.
		 */
		@Override
		@JavascriptInterface
		public void setWindowTransparent(final String callbackId) {
			Logger.logDebug("VRVSDK setViewTransparent");
			VRVSDKBridge.this.postToMainThread(new Runnable() {
				public void run() {
					if (adView != null && adView.get() != null)
					{
						adView.get().setBackgroundTransparent();
					}
					runCallbackFunction("{\"success\":true}", callbackId);
				}
			});
		}
		
		/**
		 * Only acknowledges the call; scroll data is sent whenever onScrollData is invoked,
		 * whatever the page has subscribed to.
		 */
		@Override
		@JavascriptInterface
		public void onSubscribeScrollDataListener(final String callbackId) {
			VRVSDKBridge.this.postToMainThread(new Runnable() {
				public void run() {
					runCallbackFunction("{\"success\":true}", callbackId);
				}
			});
		}
		
		@Override
		@JavascriptInterface
		public void onUnsubscribeScrollDataListener(final String callbackId) {
			VRVSDKBridge.this.postToMainThread(new Runnable() {
				public void run() {
					runCallbackFunction("{\"success\":true}", callbackId);
				}
			});
		}
		
		/**
		 * Exposed to pages, and also called from onScrollData through jsInterface; either way the
		 * listener runs on the main thread.
		 */
		@Override
		@JavascriptInterface
		public void sendScrollDataEvent(final String result, final String eventName) {
			VRVSDKBridge.this.postToMainThread(new Runnable() {
				public void run() {
					runListenerFunction(result, eventName);
				}
			});
		}
		
		/**
		 * Reports the ad view's media playback setting as result, or an error when the ad view has
		 * been collected.
		 */
		@Override
		@JavascriptInterface
		public void getMediaPlaybackRequiresUserAction(final String callbackId) {
			VRVSDKBridge.this.postToMainThread(new Runnable() {
				public void run() {
					if (adView != null && adView.get() != null)
					{
						if (adView.get().getMediaPlaybackRequiresUserAction())
						{
							runCallbackFunction("{\"success\":true,\"result\":true}", callbackId);
						}
						else
						{
							runCallbackFunction("{\"success\":true,\"result\":false}", callbackId);
						}
					}
					else
					{
						runCallbackFunction(errorResult("No instance of adView"), callbackId);
					}
				}
			});
		}
		
		/**
		 * Rewrites the list under key ad_notifications in the private verveapi preferences as
		 * {"notifications":[{"notifText":...,"notifDate":...}]}, keeping only stored entries whose
		 * date is still in the future and then adding the new one.
		 */
		private void storeLocalNotificationToPref(String text, String dateString) {

			// clean & update local notification queue
			JSONArray notifListArr = new JSONArray();
			SharedPreferences sfPrefs = getWebViewContext().getSharedPreferences("verveapi", Context.MODE_PRIVATE);
			if (sfPrefs.contains("ad_notifications"))
			{
				String notifListText = sfPrefs.getString("ad_notifications", "");
				try
				{
					Date now = new Date();

					JSONObject jsonObj = new JSONObject(notifListText);
					JSONArray jArr = jsonObj.getJSONArray("notifications");
					for (int i=0;i<jArr.length();i++)
					{
						JSONObject o = jArr.getJSONObject(i);
						String dateStr = o.getString("notifDate");
						Date date = Utils.parseLocalNotificationDate(dateStr);
						// An entry whose date cannot be parsed or is not after now is dropped; for
						// example, entries for yesterday and next week leave only next week's plus
						// the new one.
						if (date != null && date.getTime() > now.getTime())
						{
							notifListArr.put(o);
						}
					}
				}
				catch (Exception e)
				{
					// a malformed stored list keeps only the entries read so far
				}
			}
			try
			{	
				JSONObject newElem = new JSONObject();

				newElem.put("notifText", text);
				newElem.put("notifDate", dateString);
				notifListArr.put(newElem);

				JSONObject mainObj = new JSONObject();
				mainObj.put("notifications", notifListArr);
				// apply() writes the new string asynchronously; the whole list replaces the
				// previous value.
				sfPrefs.edit().putString("ad_notifications", mainObj.toString()).apply();
			}
			catch (JSONException e)
			{
				// the notification is not stored
			}
		}
		
		/**
		 * Class for sorting resolve infos by labels
		 */
		private class LabelComparator implements Comparator {
			@Override
	        public int compare(Object o1, Object o2) {
				// The raw Comparator casts each element, so the lists sorted with it must hold
				// only ResolveInfo objects.
				return compareLabels((ResolveInfo)o1, (ResolveInfo)o2);
	        }
	        
	        public int compareLabels(ResolveInfo o1, ResolveInfo o2) {
	        	PackageManager pm = getWebViewContext().getPackageManager();
	        	// Compares labels without regard to case and loads each label again on every
	        	// comparison.
	        	return o1.loadLabel(pm).toString().compareToIgnoreCase(o2.loadLabel(pm).toString());
	        }
	    }
		

	}
}
