package com.torviren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

public class GalleryPicker extends Activity {

	Context context;
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getBaseContext();
        Intent intent=new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,getText(R.string.get_picture)),1);
    }
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
    	// Any other result, including backing out of the chooser, becomes RESULT_CANCELED with no
    	// data; the request code is not checked.
    	if (resultCode==RESULT_OK) {
          	setResult(RESULT_OK,data);
        }
    	else setResult(RESULT_CANCELED);
        finish();
    }
    
    public void onStart() {
    	super.onStart();
      FlurryAgent.onStartSession(this,GalvibexCustomization.FLURRY_APP_KEY);
    }
    
    public void onStop() {
    	super.onStop();
      FlurryAgent.onEndSession(this);
      
    }
}
