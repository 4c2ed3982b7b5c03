/*
 * Picks an image for its caller by opening the system chooser for image content. The picked
 * result, with the returned intent on success, is passed back to the caller, and the activity then
 * finishes. A Flurry analytics session opens in onStart and closes in onStop.
 */
package com.galvibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

public class GalleryPicker extends Activity{
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this.getBaseContext();

		Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // onActivityResult ignores the request code, because this is the only request made.
        startActivityForResult(Intent.createChooser(intent,  getText(R.string.get_picture)), 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
	        setResult(RESULT_OK, intent);
		} else {
	        // Any result other than OK, including a back press in the chooser, goes back to the
	        // caller as cancelled with no data.
	        setResult(RESULT_CANCELED);
		}
		finish();
	}
	
	/**
	 * Overridden just to include FlurryAgent tracking.
	 */
	@Override
	public void onStart()
	{
	    super.onStart();
		FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);
	}
	
	/**
	 * Overridden just to include FlurryAgent tracking.
	 */
	@Override
	public void onStop()
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

}
