/*
 * Shows a configurable mobile web page in a WebView with a themed progress bar, and for
 * non-premium users runs a refreshing banner ad under it. onCreate builds the web view, then
 * creates the ad view and its targeting map, then starts a Timer that requests new ads at the
 * configured interval. Timer ticks run off the main thread and post each request to the main
 * Handler. A request due while the activity is paused is deferred through pendingAdLoad and
 * replayed in onResume. onDestroy cancels the timer.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.AdvertismentHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.net.legacytasks.GPSUpdateTask;
import com.galvibex.tasks.TwidroydCheckInService;
import com.galvibex.ui.themes.UberSocialTheme;
import com.solronex.helper.LocationHelper;
import com.solronex.helper.AdLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MobileViewActivity extends Activity {

	private WebView webView;
	private UberSocialApplication app;
	private UberSocialPreferences settings;
	protected Handler handler;
	protected UberSocialTheme theme;
	/**
	 * Set in onResume and cleared in onPause; timer ticks read it to decide whether to request an
	 * ad now or defer it.
	 */
	private boolean isResumed = false;
	/**
	 * Set when a refresh tick fires while paused; onResume then restarts the refresh schedule,
	 * which requests an ad at once.
	 */
	private boolean pendingAdLoad = false;
	protected ProgressBar loadingBar;
	/**
	 * Targeting map built by loadAdMarvelAd and sent with every ad request; updateGeolocation
	 * overwrites its GEOLOCATION entry.
	 */
	HashMap<String, Object> adParams;
	AdMarvelView adView = null;
	/**
	 * At most one timer is kept; scheduleAdRefresh cancels any previous one before creating a new
	 * one.
	 */
	private Timer refreshTimer;
	TimerTask refreshTask;
	/**
	 * Always true in this class, so every tick goes on to the adView and handler checks.
	 */
	private boolean refreshEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		app = UberSocialApplication.getInstance(this);
		settings = app.getSettings();
		handler = new Handler();
		theme = app.getUberSocialTheme();
		loadingBar = (ProgressBar) findViewById(R.id.progressweb);
		setupWebView();
		setupAdHolder();
		loadAdsIfAllowed();
	}

	private void setupWebView() {
		webView = (WebView) findViewById(R.id.mobile_twitter);
		// The client's shouldOverrideUrlLoading returns false, so links open inside this WebView;
		// it only shows the loading bar.
		webView.setWebViewClient(new MobileWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(app.getSettings().getMobileUrl());
		showLoadingBar();
		// The bar is shown before loading and hidden when progress reaches 100.
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				setLoadingProgress(progress);
				if (progress==100)
					hideLoadingBar();
			}});
	}

	public void showLoadingBar(){
		loadingBar.setVisibility(View.VISIBLE);
		loadingBar.setProgress(0);
		// The drawable is reset on every show so the bar uses the current theme.
		loadingBar.setProgressDrawable(theme.getProgressBarDrawable());
	}
	
	public void hideLoadingBar(){
		loadingBar.setVisibility(View.GONE);		
	}

	private void setLoadingProgress(int progress) {
		loadingBar.setProgress(progress);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; finish is called only when there is no page to go
		// back to. Returning true consumes the key.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webView.canGoBack()){
					showLoadingBar();
					webView.goBack();
				}
				else
					finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MobileWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			showLoadingBar();
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		// Replays an ad request that a tick deferred while the activity was in the background.
		if (pendingAdLoad) {
			scheduleAdRefresh();
			pendingAdLoad = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	public void onDestroy() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		super.onDestroy();
	}

	protected void setupAdHolder() {

		// The ad is built only for non-premium users whose layout has an adholder; every other
		// case hides the holder.
		if (settings != null && !settings.isEnablePremium()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			if (findViewById(R.id.adholder) != null) {
				loadAdMarvelAd(display);
				return;
			}		
		}			
		findViewById(R.id.adholder).setVisibility(View.GONE);		
	}

	public void clearAdView(final FrameLayout layout) {
		layout.removeAllViews();
		adView = null;
	}

	public void addCloseButton(final FrameLayout layout) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Converts 37 dp to pixels, rounded to nearest; at density 1.5 this is 37 × 1.5 + 0.5 =
		// 56.0, giving a 56 px square close button.
		int onePixels = (int) (37 * getResources().getDisplayMetrics().density + 0.5f);
		View close = inflater.inflate(R.layout.adunit_close, null);
		layout.addView(close, new ViewGroup.LayoutParams(onePixels, onePixels));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing hides the whole holder, but the ad view stays attached.
				layout.setVisibility(View.GONE);
			}
		});
	}

	private void loadAdsIfAllowed() {
		if (!settings.isEnablePremium()) {
			HashMap<String, Object> adParams = new HashMap<String, Object>();
			// adView is non-null only when setupAdHolder built the ad, which onCreate runs just
			// before this call.
			if (adView != null && !app.getSettings().isEnablePremium()) {
				scheduleAdRefresh();
			}
		}
	}

	private void updateGeolocation(boolean stopdelivery) {
		// Prefers the device's last known fix and falls back to the location saved in settings.
		Location location = LocationHelper.getLastKnownLocation(this);
		if (location != null) {
			adParams.put("GEOLOCATION", location.getLatitude() + ","
					+ location.getLongitude());
		} else {
			location = settings.getLastLocation();
			adParams.put("GEOLOCATION", location.getLatitude() + ","
					+ location.getLongitude());
			// With stopdelivery true, also starts a network-provider location task. Only a full
			// fix is saved for next time; an approximate fix or a failure just stops the task.
			if (stopdelivery) {
				new GPSUpdateTask(this, LocationManager.NETWORK_PROVIDER,
						handler, new GPSUpdateTask.OnLocationFixListener() {

							@Override
							public void onLocationFix(GPSUpdateTask locator, Address result) {
								settings.setLastLocation(result);
								locator.stopService();
							}

							@Override
							public void onApproxLocationFix(GPSUpdateTask locator, Address result) {
								locator.stopService();
							}

							@Override
							public void onLocationFailed(GPSUpdateTask locator, CharSequence error) {
								locator.stopService();
							}
						});
			}
		}
	}

	public void loadAdMarvelAd(Display display) {
		try {
			// The theme prefix is stripped before it is passed to the demographics lookup, and
			// updateGeolocation(true) then adds GEOLOCATION to the map it returns.
			adParams = TwidroydCheckInService.getDemograpicsData(getApplicationContext(), app.getSettings()
					.getSelectedTheme().replace("com.ubersocial.theme.", ""));
			updateGeolocation(true);
		} catch (VerifyError e) {
			// If the demographics code fails to load, targeting starts from an empty map, and the
			// entries below are still added.
			adParams = new HashMap<String, Object>();
		}
		adParams.put("USER_ID", String.valueOf(app.getCachedApi().getAccount().getUser_id()));
		adParams.put("USER", "twitter" + "/" + app.getCachedApi().getAccount().getUsername());
		adParams.put("WIDTH", String.valueOf(display.getWidth()));
		adParams.put("USER_NAME", String.valueOf(app.getCachedApi().getAccount().getUsername()));
		adParams.put("THEME", UberSocialTheme.getThemeName(app.getSettings().getSelectedTheme()));
		adParams.put("POSTAL_CODE", settings.getPostalCode());
		adParams.put("UBERAPI", "false");

		// network type detection: "2" for wifi, "1" otherwise
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only an active Wi-Fi network yields "2"; a missing service, no active network or any
		// other network type yields "1".
		if (manager != null) {
			NetworkInfo active = manager.getActiveNetworkInfo();
			if (active != null) {
				adParams.put("NT", active.getType() == ConnectivityManager.TYPE_WIFI ? "2"
						: "1");
			} else {
				// no active network
				adParams.put("NT", "1");
			}
		} else {
			adParams.put("NT", "1"); // default is mobile
		}

		// put locale information
		int dparam26 = 1;
		Locale loc = Locale.getDefault();
		if (loc.getLanguage().equalsIgnoreCase("en"))
			dparam26 = 1;
		else if (loc.getLanguage().equalsIgnoreCase("fr"))
			dparam26 = 2;
		else if (loc.getLanguage().equalsIgnoreCase("it"))
			dparam26 = 3;
		else if (loc.getLanguage().equalsIgnoreCase("de"))
			dparam26 = 4;
		else if (loc.getLanguage().equalsIgnoreCase("es"))
			dparam26 = 5;
		else if (loc.getLanguage().equalsIgnoreCase("pt"))
			dparam26 = 6;
		else if (loc.getLanguage().equalsIgnoreCase("zh"))
			dparam26 = 7;
		else if (loc.getLanguage().equalsIgnoreCase("ja"))
			dparam26 = 8;
		else if (loc.getLanguage().equalsIgnoreCase("ar"))
			dparam26 = 9;
		adParams.put("DPARAM26", dparam26);

		// add listener to adview, and add it to adholder
		final FrameLayout adHolder = (FrameLayout) findViewById(R.id.adholder);

		// Removes any earlier ad view and close button so repeat calls do not stack views in the
		// holder.
		clearAdView(adHolder);

		try {
			adView = new AdMarvelView(this);
			adView.setEnableClickRedirect(true);
			adView.setDisableAnimation(true);
			adHolder.addView(adView,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT));

			AdMarvelView.AdMarvelViewListener listenerAd = new AdMarvelView.AdMarvelViewListener() {

				@Override
				public void onFailedToReceiveAd(AdMarvelView adView,
						int errorCode, AdMarvelUtils.ErrorReason errorReason) {
					AdLogger.debug("MobileViewActivity",
							"Failed to receive ad: " + errorReason.toString());

					// An ad request that is already in progress is only logged; nothing retries
					// here, and the next timer tick makes the next request.
					if (errorReason.toString().contains(
							"AD_REQUEST_IN_PROCESS_EXCEPTION")) {
						AdLogger.debug("MobileViewActivity",
								"AD_REQUEST_IN_PROCESS_EXCEPTION -- wait a little while");
					}
				}

				@Override
				public void onClickAd(AdMarvelView view, String clickURL) {
				}

				@Override
				public void onClose(AdMarvelView view) {
				}

				@Override
				public void onReceiveAd(final AdMarvelView view) {
					AdLogger.debug("MobileViewActivity", "Ad received");
					// Makes the holder and ad visible on the main thread when an ad arrives.
					handler.post(new Runnable() {

						@Override
						public void run() {
							adHolder.setVisibility(View.VISIBLE);
							view.setVisibility(View.VISIBLE);
							view.invalidate();
						}
					});
				}

				@Override
				public void onRequestAd(AdMarvelView view) {
				}

				@Override
				public void onExpand(AdMarvelView view) {
				}
			};

			adView.setListener(listenerAd);

			// The close button is added after the ad view, so it sits on top of it in the
			// FrameLayout.
			addCloseButton(adHolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing until an ad view exists. Each call replaces the timer and runs the first tick
	 * at once.
	 */
	private void scheduleAdRefresh() {
		if (adView != null) {
			if (refreshTimer != null) {
				try {
					refreshTimer.cancel();
					refreshTimer = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			refreshTimer = new Timer();
			refreshTask = new TimerTask() {
				public void run() {
					if (refreshEnabled) {
						try {
							// Stops the timer if the ad view has been cleared since it was
							// scheduled.
							if (adView == null) {
								if (refreshTimer != null)
									refreshTimer.cancel();
								return;
							}
							if (adParams != null && handler != null) {

								// Timer ticks run on the timer's own thread, so the request and
								// its view work are posted to the main thread.
								handler.post(new Runnable() {

									@Override
									public void run() {
										try {
											if (!settings.isEnablePremium()) {
												// While the activity is in the background, the tick
												// only sets the flag, and onResume restarts the
												// schedule.
												if (!isResumed) {
													// not in foreground - request the ad on resume
													pendingAdLoad = true;
												} else {

													// Refreshes GEOLOCATION from the stored or last
													// known location without starting a location-update
													// task.
													updateGeolocation(false);
													adView.requestNewAd(
															adParams,
															"YOUR_ADMARVEL_PARTNER_ID",
															AdvertismentHelper
																	.getAdMarvelId(adView),
															MobileViewActivity.this);
												}
											}
										} catch (Exception e) {
											AdLogger.debug("AdMarvelException",
													e.toString());
										}
									}
								});
							}
						} catch (Exception e) {
							AdLogger.error("admarvel", Log.getStackTraceString(e));
						}
					}

				}
			};

			// The period comes from settings in milliseconds and must be positive, or
			// Timer.schedule throws IllegalArgumentException.
			refreshTimer.schedule(refreshTask, 0, settings.getAdCheckInterval());
		}
	}
}
