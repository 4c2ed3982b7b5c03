/*
 * Shows one web page in a WebView, taking the address from EXTRA_URL and an optional action-bar
 * title from EXTRA_TITLE. When no title was given, the page's own title is used once loading
 * finishes. A horizontal progress bar is shown before the first load, updated by the chrome
 * client's progress callbacks and hidden when progress reaches 100. The back key steps through the
 * WebView's history before leaving the activity, and each resume reloads the current page.
 */
package com.galvibex;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;

import com.galvibex.activity.BaseActionBarActivity;

public class SingleWebUriActivity extends BaseActionBarActivity {

	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";

	private WebView webView;

	private String urlToShow;
	/**
	 * Empty means no caller title, which lets onPageFinished fill it from the page.
	 */
	String pageTitle = "";
	private UberSocialApplication application;
	private ProgressBar mProgressBarWeb;

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_weburi);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

        webView  = (WebView) findViewById(R.id.webview);
        mProgressBarWeb = (ProgressBar) findViewById(R.id.progressweb);

        // Stays empty when the intent has no EXTRA_URL, and that empty string is what loadUrl
        // receives.
        urlToShow = "";
        
		if (getIntent().hasExtra(EXTRA_URL)) {
			urlToShow = getIntent().getStringExtra(EXTRA_URL);
		}
	
		if (getIntent().hasExtra(EXTRA_TITLE)) {

			pageTitle = getIntent().getStringExtra(EXTRA_TITLE);

			// A null or empty title is not applied here, so the page title takes its place later.
			if(pageTitle != null &&  pageTitle.length() > 0) {
				getSupportActionBar().setTitle(pageTitle);

			}

		}
    	
		webView.setWebViewClient(new WebViewClient(){
			private boolean override = false;
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Only the first finished page sets the title; after that pageTitle is non-empty
				// and later pages keep it.
				if(pageTitle == null || pageTitle.length() == 0) {
					pageTitle = view.getTitle();

					setTitle(view.getTitle());

				}

				if (!url.equals(urlToShow)) {
					override = true;
				}
			}
							
		});

		showWebProgressBar();
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Made visible on every progress update so a bar hidden after a previous page
				// comes back for the next one.
				mProgressBarWeb.setVisibility(View.VISIBLE);
				updateWebProgressBar(newProgress);
				if (newProgress == 100){
					hideWebProgressBar();
				}
			}
		});

		webView.loadUrl(urlToShow);


		WebSettings webSettings = webView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true to consume the key while history remains; at the first page the default
		// handling runs instead.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
		} 


		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// Any exception while reloading is printed and ignored, leaving the page as it was.
			webView.loadUrl(webView.getUrl());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onNewThemeLoadedDuringRuntime() {
		
	}

	public void showWebProgressBar(){
		mProgressBarWeb.setVisibility(View.VISIBLE);
		mProgressBarWeb.setProgress(0);
		mProgressBarWeb.setProgressDrawable(AppCompatResources.getDrawable(this, R.drawable.progressbar_horizontal));
	}

	public void hideWebProgressBar(){
		mProgressBarWeb.setVisibility(View.GONE);
	}

	private void updateWebProgressBar(int newValue){
		mProgressBarWeb.setProgress(newValue);
	}
}
