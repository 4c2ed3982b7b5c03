/*
 * Invisible activity that turns a shared link and text into a Facebook mobile sharer URL, opens it
 * in a browser, logs an analytics event and closes itself.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galvibex.GalvibexCustomization;
import com.galvibex.net.api.AnalyticsHelper;

import java.net.URLEncoder;

public class PluginShareFacebook extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Missing extras leave these empty, so the sharer URL still forms, with empty u and t
		// parameters.
		String dst = "";
		String subject = "";
		if (intent.hasExtra("uri"))
			dst = intent.getStringExtra("uri");
		if (intent.hasExtra(Intent.EXTRA_TEXT))
			subject = intent.getStringExtra(Intent.EXTRA_TEXT);
		
		Uri uri = Uri.parse("http://m.facebook.com/sharer.php?u=" + URLEncoder.encode(dst) + "&ui_type=s&t="+URLEncoder.encode(subject));
		Intent intentChooser = new Intent(Intent.ACTION_VIEW, uri);
		intentChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Passing the package name as the browser application id lets the browser reuse one window
		// for this app.
		intentChooser.putExtra("com.android.browser.application_id", getPackageName());
		startActivity(intentChooser);
		AnalyticsHelper.startSession(this, GalvibexCustomization.FLURRY_APP_KEY);
		AnalyticsHelper.trackEvent("tweet", "sharefacebook");
		finish();
	}


}
