/*
 * Previews a linked photo or web page in a WebView, and opens the link in an external viewer when
 * loading fails. onStart shows the spinner, hides the WebView and starts a worker thread that
 * checks the intent URI and, for one host, fetches HTML and collects its image sources. The worker
 * then posts to the main thread through mHandler, which picks a direct image URL and loads either
 * that image or the original page. A first WebViewClient reports loading URLs and, when the page
 * finishes, reveals the WebView and installs a second client that sends later links out of the
 * app. showSpinner(false) clears isUpdating, which stops the self-rescheduling progress messages.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.R;
import com.galvibex.GalvibexCustomization;
import com.galvibex.image.PhotoProvider;

import java.util.Iterator;

public class ImagePreview extends Activity {

	static final String TAG ="ImagePreview";
	WebView webView;
	ProgressBar actvitySpinner;
	/**
	 * Set true in onStart and cleared only by showSpinner(false); while true, each handled
	 * PROGRESS_UPDATE message schedules the next one.
	 */
	boolean isUpdating = false;
	Handler mHandler;
    TextView statusView;
    /**
     * Direct image URL chosen on the main thread, or null when none was found; onPageFinished
     * paints a white background only in the null case.
     */
    String finalImage = null;
	
	private static final int MENU_BACK = Menu.FIRST + 1;
	private static final int MENU_OPEN_IN_BROWSER = Menu.FIRST + 2;
	/**
	 * Taken from the launching intent in onCreate; the worker thread may replace it before the
	 * posted Runnable reads it.
	 */
	android.net.Uri myUri;

	// for SDK versions below 5
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	
	/**
	 * CSS resets and colours for a light grey body, link colours and centred, padded paragraphs.
	 */
	static final String html_style = "<style>" +
			"\t* {" +
			"\tmargin: 0;" +
			"padding: 0; " +
			"border: 0px; " +
			"} body {" +
			"\tbackground-color: #f1f1f1;" +
			"\tfont-family: \"Droid Sans\";" +
			"\tfont-size: 12px;" +
			"\tcolor: #4f5659;" +
			"\tmargin:0;border:0;" +
			"padding: 10px;" +
			"}" +
			" a, a:link, a:visited {" +
			"color: #2a809c;" +
			"\ttext-decoration: none;" +
			"} " +
			"a:hover {" +
			"\tcolor: #f41588;" +
			"}" +
			"img {border:0;}" +
			"p {" +
			"text-align:center;" +
			" padding: 5px;" +
			"}" +
			"</style>";

	/** progress update. */
	public static final int PROGRESS_UPDATE = 18888;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ExceptionHandler.register(this, "http://api.crashreports.example/suggest/logcollector.php");
		
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_previewbrowser);

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		webView = (WebView) findViewById(R.id.webView);
		statusView = (TextView)findViewById(R.id.status_view);
		
		// The window's content frame hosts the separate zoom controls added in the old-SDK branch
		// below.
		FrameLayout mContentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		
        // Separate zoom controls for SDK versions below 5; failures are ignored
		try {
			// Build.VERSION.SDK is a string, so it is parsed first; for example "4" gives 4 and
			// takes this branch, while "8" skips it.
			if (  Integer.parseInt(Build.VERSION.SDK)<5 ){
				Log.i(TAG, "Version detected: " + Build.VERSION.SDK);
				View zoomControlsView = webView.getZoomControls();
				mContentView.addView(zoomControlsView, ZOOM_PARAMS);
				zoomControlsView.setVisibility(android.view.View.GONE);
				// Set to same as in below
				webView.setInitialScale(70);
			}
        } catch (NullPointerException e) {
        }		

		// prepare webview
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setBuiltInZoomControls(true);
	
		
		// If the intent carries no data, the worker thread fails on this null and control goes to
		// its catch block.
		myUri = this.getIntent().getData();

		// Prepare feedback mechanism for "long operations"
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PROGRESS_UPDATE:
					// Progress only moves forward: a message whose arg1 is not above the current
					// value is dropped, which also ends the chain. For example, progress 0 and
					// arg1 1 set progress to 1 and schedule arg1 2 after 180 ms.
					if (actvitySpinner.getProgress() < msg.arg1) {
						actvitySpinner.setProgress(msg.arg1);
						actvitySpinner.invalidate();

						// Schedule the next progress step while still updating
						Message nextMsg = new Message();
						nextMsg.what = PROGRESS_UPDATE;
						nextMsg.arg1 = msg.arg1 + 1;
						nextMsg.obj = msg.obj;
						if(isUpdating==true){
							mHandler.sendMessageDelayed(nextMsg, 180);
						}
					}
					break;
				}
			}
		};
	}

	@Override
	protected void onStart() {
		// The WebView stays hidden until onPageFinished makes it visible, so only the spinner
		// shows while loading.
		showSpinner(true);
		isUpdating = true;
		webView.setVisibility(View.GONE);
		
		super.onStart();
		
		FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY );
		// Generate an event for Flurry "hit counter"
		FlurryAgent.onPageView();

		// Run loading of data as a seperate thread
		Thread t = new Thread() {
			public void run() {
				// Filled only by the ImageGetter callback while the fetched HTML is parsed; it
				// stays empty for every other host.
				final java.util.ArrayList<String> imageList = new java.util.ArrayList<String>();
				try {
					String scheme = myUri.getScheme();
					// Only http and https links are previewed; any other scheme, including a null
					// one, throws into the catch block, which opens the link externally and
					// finishes.
					if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
						throw new IllegalArgumentException("Unsupported scheme: " + scheme);
					}

					if (myUri.getHost().equals("post.ly")) {
						if(myUri.getHost().contains("tweetphoto.com")){
							myUri=Uri.parse(myUri.toString().replace("http://tweetphoto.com", "http://mobile.tweetphoto.com"));
						}
						// The network fetch runs on this worker thread. Html.fromHtml is called
						// only so the ImageGetter sees each img source, and its returned text is
						// discarded.
						String content = HttpTransport.apiGet(TwitterApiWrapper.httpClient, myUri.toString(), null);
						Html.fromHtml(content, new ImageGetter() {
							public Drawable getDrawable(String source) {
								imageList.add(source);
								// no visual indication but
								// this could be a link option
								return null;
							}
						}, null);
					}
					
					// The choice of image happens in the posted Runnable, so the WebView is
					// touched only on the main thread.
					finalImage = null;
					mHandler.post(new Runnable() {

						@Override
						public void run() {

							if (myUri.getHost().equals("post.ly")) {
								// Takes the first collected source that contains this path
								// fragment, or null when none matches.
								finalImage = searchForImage(imageList,"posterous.com/getfile/files.posterous.com");
							} else finalImage = PhotoProvider.getDirectImageUrlForPhotoLink(myUri);

							if (finalImage != null) {
								Log.i("ImagePreview","Opening Image: "+finalImage);
								// For these two hosts, the image is wrapped in a minimal HTML page
								// with its URL escaped by htmlEncode, instead of loading the URL
								// directly.
								if(myUri.getHost().contains("tweetphoto.com") || myUri.getHost().contains("twitpic.com")) {
									webView.loadDataWithBaseURL(null, "<html><body><img src=\""+TextUtils.htmlEncode(finalImage)+"\" border=\"0\" /></body></html>", "text/html", "utf-8", finalImage);
								} else {
									webView.loadUrl(finalImage);
								}
								FlurryAgent.onEvent("/preview/image");
							} else {
								// Without a direct image, the original link is shown as a normal
								// page.
								webView.loadUrl(myUri.toString());
								FlurryAgent.onEvent("/preview/web");
							}
							
							// Show loading state, then send further links to the browser
							webView.setWebViewClient(new WebViewClient() {

								@Override
								public void onLoadResource(WebView view,
										String url) {
									statusView.setText(url);
								}

								@Override
								public void onPageStarted(WebView view,
										String url, Bitmap favicon) {
									showSpinner(true);
								}

								@Override
								public void onPageFinished(WebView view,
										String url) {
									// The window expands to full size only after the content has
									// loaded.
									getWindow().setLayout(
											ViewGroup.LayoutParams.FILL_PARENT,
											ViewGroup.LayoutParams.FILL_PARENT);
									statusView.setVisibility(View.GONE);
									if(finalImage==null){
										webView.setBackgroundColor(Color.WHITE);
									}
									webView.setVisibility(View.VISIBLE);
									webView.setInitialScale(70);
									showSpinner(false);
									
									// Replacing the client after the first load means the status
									// and spinner callbacks stop. Returning true keeps the WebView
									// from navigating and sends each tapped link to an external
									// viewer.
									webView.setWebViewClient(new WebViewClient(){

										@Override
										public boolean shouldOverrideUrlLoading(WebView view, String url) {
											Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
											ImagePreview.this.startActivity(intent);
											return true;
										}
										
									});
								}

							});

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception in the fetch or setup hands the original link to an external
					// viewer and closes this screen; it is posted so that it runs on the main
					// thread.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW,myUri); 									
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName()); 
							startActivity(intent);
							finish();							
						}
					});
				}
			}
		};
		t.start();
	}

	public String searchForImage(java.util.ArrayList<String> imageList, String urlpart) {
		String img = null;
		try {
			// A linear scan, so the order of the img tags decides which match wins. An exception,
			// such as a null entry, is printed and the method returns null.
			for (Iterator<String> iterator = imageList.iterator(); iterator.hasNext();) {
				img = iterator.next();
				if (img.contains(urlpart)) {
					return img; 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String searchForYFrogImage(java.util.ArrayList<String> imageList) {
		for (Iterator<String> iterator = imageList.iterator(); iterator.hasNext();) {
			String img = iterator.next();
			// Matches relative paths such as "/img/a.jpg": the path must start with "/img" and end
			// with ".jpg", and the first match is returned.
			if (img.startsWith("/img") && img.endsWith(".jpg")) { return img; }
		}
		return null;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The order argument places Back before the browser entry.
		menu.add(0, MENU_BACK, 0, getText(R.string.menu_back)).setIcon(R.drawable.icon_back);
		menu.add(0, MENU_OPEN_IN_BROWSER, 1, getText(R.string.menu_open_in_browser)).setIcon(R.drawable.icon_browser);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_BACK:
			// Back walks the WebView history and closes the screen only when there is nothing to
			// go back to.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		case MENU_OPEN_IN_BROWSER:
			try {
				final String app_id = getPackageName(); 
				Intent intent = new Intent(Intent.ACTION_VIEW,myUri); 									
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, app_id); 
				startActivity(intent);
				finish();				
			} catch (Exception e) {
				// If starting the viewer throws, the launch is retried with the package name taken
				// from the base context.
				final String app_id = getBaseContext().getPackageName(); 
				Intent intent = new Intent(Intent.ACTION_VIEW,myUri); 						
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, app_id); 
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Showing resets progress to 0 but does not set isUpdating; onStart sets that flag itself, and
	 * only hiding clears it.
	 */
	public void showSpinner(boolean show) {

		try {
			if (show) {
				setProgressBarVisibility(true);
				actvitySpinner.setProgress(0);
				actvitySpinner.setVisibility(View.VISIBLE);
			} else {
				isUpdating = false;
				setProgressBarVisibility(false);
				actvitySpinner.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void onStop() {
		super.onStop();
		// Ends the analytics session started in onStart, so start and end calls stay paired across
		// each visible period.
		FlurryAgent.onEndSession(this);	
	}

}
